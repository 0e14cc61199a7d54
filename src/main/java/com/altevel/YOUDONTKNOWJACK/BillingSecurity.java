/*
 * Keeps a static set of random nonces and offers two independent key helpers: one turns a stored
 * byte array into a string by XOR with a 16-byte key, the other builds an RSA PublicKey from a
 * Base64 X.509 string. All state is static and no method calls another. A nonce counts as known
 * from generateNonce until removeNonce is called with it.
 */
package com.altevel.YOUDONTKNOWJACK;

import android.util.Log;

import com.altevel.util.Base64;
import com.altevel.util.Base64DecoderException;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;

public class BillingSecurity
{
    private static final String LOG_TAG = "BillingSecurity";
    
    /**
     * generatePublicKey passes this to KeyFactory, so the Base64-decoded bytes must be an X.509
     * SubjectPublicKeyInfo for an RSA key, or generatePublic fails with InvalidKeySpecException.
     */
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    
    /**
     * Built once when the class loads and shared by every generateNonce call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    
    /** Set of nonces that have been generated and not yet removed **/
    private static HashSet<Long> sKnownNonces = new HashSet<Long>();

    /** Key data obfuscated with a 16-byte XOR key **/
    private static final byte[] encryptedString = 
    { 
        (byte)0x21, (byte)0x22,(byte)0x2c,(byte)0x3b,(byte)0x26,
        (byte)0x0e,(byte)0x2f,(byte)0x3f,(byte)0x76,(byte)0x50,
        (byte)0x0e,(byte)0x42,(byte)0x0a,(byte)0x6b,(byte)0x58,
        (byte)0x75,(byte)0x55,(byte)0x1c,(byte)0x55,(byte)0x3b,
        (byte)0x2e,(byte)0x35,(byte)0x2b,(byte)0x37,(byte)0x75,
        (byte)0x76,(byte)0x2a,(byte)0x70,(byte)0x23,(byte)0x51,
        (byte)0x09,(byte)0x73,(byte)0x21,(byte)0x22,(byte)0x2c,
        (byte)0x3b,(byte)0x2c,(byte)0x03,(byte)0x25,(byte)0x32,
        (byte)0x75,(byte)0x66,(byte)0x20,(byte)0x72,(byte)0x05,
        (byte)0x43,(byte)0x45,(byte)0x64,(byte)0x29,(byte)0x2d,
        (byte)0x03,(byte)0x28,(byte)0x1d,(byte)0x22,(byte)0x08,
        (byte)0x0b,(byte)0x58,(byte)0x18,(byte)0x28,(byte)0x5b,
        (byte)0x2b,(byte)0x6a,(byte)0x61,(byte)0x7f,(byte)0x15,
        (byte)0x5c,(byte)0x5c,(byte)0x32,(byte)0x25,(byte)0x27,
        (byte)0x25,(byte)0x22,(byte)0x03,(byte)0x5f,(byte)0x2d,
        (byte)0x67,(byte)0x20,(byte)0x35,(byte)0x1e,(byte)0x5a,
        (byte)0x1a,(byte)0x22,(byte)0x04,(byte)0x3f,(byte)0x24,
        (byte)0x20,(byte)0x17,(byte)0x16,(byte)0x4c,(byte)0x7f,
        (byte)0x3d,(byte)0x57,(byte)0x30,(byte)0x61,(byte)0x55,
        (byte)0x60,(byte)0x01,(byte)0x02,(byte)0x13,(byte)0x4d,
        (byte)0x29,(byte)0x25,(byte)0x0b,(byte)0x30,(byte)0x76,
        (byte)0x56,(byte)0x0f,(byte)0x4a,(byte)0x57,(byte)0x59,
        (byte)0x79,(byte)0x66,(byte)0x54,(byte)0x3b,(byte)0x14,
        (byte)0x1c,(byte)0x23,(byte)0x2a,(byte)0x18,(byte)0x10,
        (byte)0x7e,(byte)0x18,(byte)0x55,(byte)0x7a,(byte)0x2a,
        (byte)0x4d,(byte)0x07,(byte)0x6b,(byte)0x35,(byte)0x5f,
        (byte)0x29,(byte)0x29,(byte)0x07,(byte)0x21,(byte)0x39,
        (byte)0x00,(byte)0x51,(byte)0x76,(byte)0x34,(byte)0x1c,
        (byte)0x07,(byte)0x2b,(byte)0x5a,(byte)0x4b,(byte)0x1a,
        (byte)0x0e,(byte)0x30,(byte)0x37,(byte)0x5d,(byte)0x2c,
        (byte)0x1f,(byte)0x3e,(byte)0x61,(byte)0x04,(byte)0x2b,
        (byte)0x62,(byte)0x27,(byte)0x50,(byte)0x59,(byte)0x05,
        (byte)0x15,(byte)0x3a,(byte)0x2e,(byte)0x34,(byte)0x3a,
        (byte)0x2f,(byte)0x2d,(byte)0x1a,(byte)0x1f,(byte)0x7b,
        (byte)0x55,(byte)0x55,(byte)0x13,(byte)0x34,(byte)0x04,
        (byte)0x76,(byte)0x16,(byte)0x08,(byte)0x5c,(byte)0x14,
        (byte)0x36,(byte)0x17,(byte)0x39,(byte)0x1b,(byte)0x53,
        (byte)0x43,(byte)0x15,(byte)0x72,(byte)0x18,(byte)0x64,
        (byte)0x75,(byte)0x07,(byte)0x05,(byte)0x58,(byte)0x16,
        (byte)0x3a,(byte)0x16,(byte)0x35,(byte)0x3b,(byte)0x01,
        (byte)0x06,(byte)0x05,(byte)0x3c,(byte)0x7f,(byte)0x13,
        (byte)0x74,(byte)0x03,(byte)0x7b,(byte)0x54,(byte)0x39,
        (byte)0x31,(byte)0x23,(byte)0x08,(byte)0x3e,(byte)0x25,
        (byte)0x23,(byte)0x5f,(byte)0x54,(byte)0x3c,(byte)0x0a,
        (byte)0x23,(byte)0x51,(byte)0x52,(byte)0x45,(byte)0x00,
        (byte)0x05,(byte)0x28,(byte)0x3a,(byte)0x5e,(byte)0x3d,
        (byte)0x3b,(byte)0x39,(byte)0x51,(byte)0x50,(byte)0x0b,
        (byte)0x50,(byte)0x0b,(byte)0x46,(byte)0x5d,(byte)0x40,
        (byte)0x5a,(byte)0x32,(byte)0x35,(byte)0x0a,(byte)0x38,
        (byte)0x30,(byte)0x59,(byte)0x49,(byte)0x63,(byte)0x05,
        (byte)0x08,(byte)0x18,(byte)0x0f,(byte)0x4a,(byte)0x50,
        (byte)0x63,(byte)0x02,(byte)0x5e,(byte)0x2c,(byte)0x36,
        (byte)0x5a,(byte)0x36,(byte)0x07,(byte)0x01,(byte)0x63,
        (byte)0x65,(byte)0x36,(byte)0x77,(byte)0x35,(byte)0x4b,
        (byte)0x00,(byte)0x40,(byte)0x00,(byte)0x58,(byte)0x54,
        (byte)0x01,(byte)0x09,(byte)0x29,(byte)0x19,(byte)0x3a,
        (byte)0x4e,(byte)0x73,(byte)0x56,(byte)0x65,(byte)0x09,
        (byte)0x67,(byte)0x6b,(byte)0x48,(byte)0x07,(byte)0x19,
        (byte)0x55,(byte)0x2f,(byte)0x2d,(byte)0x2a,(byte)0x5b,
        (byte)0x5a,(byte)0x0c,(byte)0x52,(byte)0x5c,(byte)0x64,
        (byte)0x56,(byte)0x47,(byte)0x48,(byte)0x41,(byte)0x1d,
        (byte)0x05,(byte)0x23,(byte)0x36,(byte)0x44,(byte)0x25,
        (byte)0x58,(byte)0x27,(byte)0x73,(byte)0x7c,(byte)0x28,
        (byte)0x64,(byte)0x09,(byte)0x44,(byte)0x63,(byte)0x40,
        (byte)0x01,(byte)0x29,(byte)0x1d,(byte)0x1c,(byte)0x09,
        (byte)0x53,(byte)0x23,(byte)0x3e,(byte)0x65,(byte)0x05,
        (byte)0x55,(byte)0x77,(byte)0x11,(byte)0x67,(byte)0x58,
        (byte)0x78,(byte)0x06,(byte)0x32,(byte)0x50,(byte)0x33,
        (byte)0x26,(byte)0x5d,(byte)0x1c,(byte)0x3f,(byte)0x6e,
        (byte)0x53,(byte)0x03,(byte)0x76,(byte)0x05,(byte)0x50,
        (byte)0x62,(byte)0x65,(byte)0x06,(byte)0x13,(byte)0x13,
        (byte)0x28,(byte)0x3d,(byte)0x0a,(byte)0x41,(byte)0x40,
        (byte)0x52,(byte)0x5f,(byte)0x21,(byte)0x50,(byte)0x11,
        (byte)0x73,(byte)0x48,(byte)0x5a,(byte)0x2e,(byte)0x0c,
        (byte)0x14,(byte)0x36,(byte)0x56,(byte)0x29,(byte)0x20,
        (byte)0x5a,(byte)0x5e,(byte)0x01,(byte)0x34,(byte)0x04,
        (byte)0x03,(byte)0x79,(byte)0x76,(byte)0x65,(byte)0x15,
        (byte)0x1c,(byte)0x2c,(byte)0x3d,(byte)0x2e,(byte)0x35,
        (byte)0x2f,(byte)0x33
    };


    /** 16-byte XOR key used to decode the stored data (placeholder values) **/
    private static final byte[] encryptionKey = 
        {
            (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
            (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,
            (byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00
        };
        
    /**
     * Generates a nonce (number used once).
     */
    public static long generateNonce() 
    {
        // nextLong spans the whole 64-bit range, so a nonce may be negative or zero.
        long nonce = RANDOM.nextLong();
        // If the random value is already in the set, the set stays the same and the value is still
        // returned, so one later removeNonce forgets it for both holders.
        sKnownNonces.add(nonce);
        return nonce;
    }

    /**
     * Remove a nonce from the nonce set
     */
    public static void removeNonce(long nonce) 
    {
        // Removing a value that is not in the set does nothing. Once a nonce is removed,
        // isNonceKnown returns false for it.
        sKnownNonces.remove(nonce);
    }

    /**
     * Check if a nonce exists in the nonce sets
     */
    public static boolean isNonceKnown(long nonce) 
    {
        // The long is boxed to a Long, and contains matches by numeric value, not by identity.
        return sKnownNonces.contains(nonce);
    }

    /**
     * Returns the locally stored key string after decoding it
     **/
    public final static String getEncodedKeyString()
    {
        // The bytes pass through a String in the platform default charset and back through
        // getBytes. The XOR then runs over the re-encoded bytes, whose length equals the stored
        // array only when each byte maps to one byte and back.
        final String encodedString = new String( BillingSecurity.encryptedString );
        
        byte[] unEncryptedString = encodedString.getBytes();
        
        for ( int i = 0; i < unEncryptedString.length; ++i )
        {
            // Cycle through the 16-byte key, starting at offset 2
            final int key_index = (i + 2) & 15;
            // (i + 2) & 15 equals (i + 2) mod 16 for non-negative i. So i=0 uses key byte 2, i=13
            // uses byte 15, and i=14 wraps to byte 0, which means the key repeats every 16 data
            // bytes and must hold at least 16 entries. XOR is its own inverse, so the same key and
            // offset turn plain bytes into the stored form.
            unEncryptedString[ i ] ^= BillingSecurity.encryptionKey[ key_index ];
        }
        
        // The result is built with the platform default charset, the same one used to read the
        // array above.
        return new String( unEncryptedString );
    }
    
    /**
     * Generates a PublicKey instance from a string containing the Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @return the key, or null if encodedPublicKey is not valid Base64
     * @throws IllegalArgumentException if the key specification is invalid
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) 
    {
        // Stays null only when the Base64 decoding fails, because the other two failures throw.
        PublicKey publicKey = null;
        
        try 
        {
            // Malformed Base64 makes this throw Base64DecoderException, which skips the two key
            // steps.
            final byte[] decodedKey = Base64.decode(encodedPublicKey);
            final KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } 
        catch (NoSuchAlgorithmException e)
        {
            // A missing RSA KeyFactory reaches the caller as an unchecked RuntimeException that
            // carries the original cause.
            throw new RuntimeException(e);
        } 
        catch (InvalidKeySpecException e) 
        {
            Log.e(BillingSecurity.LOG_TAG, "Invalid key specification.");
            // Logged without a stack trace, then rethrown as IllegalArgumentException so callers
            // need not declare the checked exception.
            throw new IllegalArgumentException(e);
        } 
        catch (Base64DecoderException e) 
        {
            // Not rethrown, so control falls through and null is returned.
            Log.e(BillingSecurity.LOG_TAG, "Base64DecoderException.", e);
        }
        
        return publicKey;
    }
}
