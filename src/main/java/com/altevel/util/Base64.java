/*
 * Wraps Android's Base64 and adds a reversible keyed encoding. encode XORs the UTF-8 bytes with
 * the key and then applies Base64. decode(data, key) applies Base64 first and then the same XOR,
 * which undoes itself.
 */
package com.altevel.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Base64 coding, and the game server's encoding of portal values: the UTF-8 bytes XOR-ed with a
 * key's bytes (cycling), then Base64.
 */
public class Base64
{
	public static byte[] decode(String data) throws Base64DecoderException
	{
		try
		{
			return android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
		}
		catch (IllegalArgumentException e)
		{
			// The platform reports bad input as an unchecked IllegalArgumentException; here it
			// becomes a checked exception that callers must handle.
			throw new Base64DecoderException(e.getMessage());
		}
	}

	public static String encode(String data, String key)
	{
		byte[] bytes = xor(data.getBytes(StandardCharsets.UTF_8), key);
		return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
	}

	public static String decode(String data, String key) throws Base64DecoderException, UnsupportedEncodingException
	{
		return new String(xor(decode(data), key), "UTF-8");
	}

	/**
	 * The array is changed in place. The key repeats: with a 2-byte key, byte 2 uses k[0] again.
	 * An empty key makes i % 0 throw ArithmeticException unless bytes is empty.
	 */
	private static byte[] xor(byte[] bytes, String key)
	{
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] ^= k[i % k.length];
		}
		return bytes;
	}
}
