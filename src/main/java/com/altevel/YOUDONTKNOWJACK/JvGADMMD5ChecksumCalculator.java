/*
 * Computes a checksum that does not depend on the map's iteration order.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The ADM message checksum: keys sorted, pairs joined as "key:value" with ",", MD5 of the UTF-8
 * bytes, Base64 of the digest.
 */
public class JvGADMMD5ChecksumCalculator
{
	public String calculateChecksum(Map<String, String> data)
	{
		StringBuilder sb = new StringBuilder();
		// The TreeMap copy sorts the keys, so any insertion order gives the same string;
		// {message=Your move, game=7} becomes "game:7,message:Your move".
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(data).entrySet())
		{
			if (sb.length() > 0)
			{
				sb.append(',');
			}
			sb.append(entry.getKey()).append(':').append(entry.getValue());
		}
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform must provide MD5, so this is not expected to happen in practice.
			throw new IllegalStateException(e);
		}
	}
}
