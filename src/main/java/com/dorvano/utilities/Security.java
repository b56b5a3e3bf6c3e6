/*
 * Computes a keyed HMAC of a string and returns it as lowercase hex, defaulting to HmacSHA256 with
 * the class key; newMac and initMac turn algorithm and key failures into a logged error and a null
 * result. Also builds random passwords from SecureRandom.
 */
package com.dorvano.utilities;

import com.dorvano.logs.Logger;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class Security
{
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final String HMAC_KEY = "HMAC_KEY_PLACEHOLDER";
    private static final Charset HMAC_KEY_CHARSET = StandardCharsets.UTF_8;
    private static final Charset HMAC_STRING_CHARSET = StandardCharsets.UTF_8;
    
    public static String encrypt(final String string)
    {
        return Security.encrypt(string, Security.HMAC_KEY, Security.HMAC_ALGORITHM);
    }
    
    /**
     * Returns null if the algorithm is unavailable or the key is rejected. With HmacSHA256, the
     * 32-byte digest becomes 64 hex characters.
     */
    public static String encrypt(final String string, final String key, final String algorithm)
    {
        final Mac mac = Security.newMac(algorithm);
        if (mac == null)
        {
            return null;
        }
        
        if (!Security.initMac(mac, new SecretKeySpec(key.getBytes(Security.HMAC_KEY_CHARSET), algorithm)))
        {
            return null;
        }
        
        final StringBuilder encryptedString = new StringBuilder();
        // The input is encoded as UTF-8, so non-ASCII characters keep their own bytes instead of
        // all becoming '?'.
        final byte[] encryptedBytes = mac.doFinal(string.getBytes(Security.HMAC_STRING_CHARSET));
        
        for (final byte placeValueByte : encryptedBytes)
        {
            // Masking with 0xFF reads the byte as unsigned, so -1 gives "ff" rather than a
            // sign-extended value; a one-digit result, such as "a" for 10, gets a leading zero so
            // that each byte takes two characters.
            final String placeValueHexString = Integer.toHexString(placeValueByte & 0xFF);
            if (placeValueHexString.length() == 1)
            {
                encryptedString.append('0');
            }
            
            encryptedString.append(placeValueHexString);
        }
        
        return encryptedString.toString();
    }
    
    public static String newRandomPassword()
    {
        // 130 random bits are written in base 32 at five bits per digit, so the result has at most
        // 26 characters; leading zeros are dropped, so it can be shorter.
        return new BigInteger(130, new SecureRandom()).toString(32);
    }
    
    private static boolean initMac(final Mac mac, final SecretKeySpec key)
    {
        try
        {
            mac.init(key);
            return true;
        }
        catch (final InvalidKeyException ex)
        {
            Logger.logError(Security.class, "HMAC initialization failed.", ex);
        }
        
        return false;
    }
    
    private static Mac newMac(final String algorithm)
    {
        try
        {
            return Mac.getInstance(algorithm);
        }
        catch (final NoSuchAlgorithmException ex)
        {
            Logger.logError(Security.class, String.format(Locale.US, "HMAC algorithm not accepted. [algorithm = '%s']", algorithm), ex);
        }
        
        return null;
    }
}
