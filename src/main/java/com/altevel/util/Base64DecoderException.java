/*
 * Checked exception that Base64.decode throws in place of IllegalArgumentException.
 */
package com.altevel.util;

/**
 * Thrown when text is not valid Base64.
 */
public class Base64DecoderException extends Exception
{
	public Base64DecoderException(String message)
	{
		super(message);
	}
}
