/*
 * Static helpers for device and build identity: the secure ANDROID_ID, its MD5 as 32 lower-case
 * hex digits, and this build's application id.
 */
package com.lorrazo.utility;

import android.content.Context;
import android.provider.Settings;

import com.lorrazo.cityclash.BuildConfig;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utility {
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The lower-case hex MD5 of the UTF-8 bytes, 32 characters with leading zeros.
     */
    public static String MD5(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Reading the digest as non-negative and padding with zeros keeps the result at 32 digits;
        // a digest whose first byte is 0x00 would otherwise print as 30.
        return String.format("%032x", new BigInteger(1, digest));
    }

    public static String getAndroidIdMD5(Context context) {
        try {
            return MD5(getAndroidId(context));
        }
        catch (Exception ex) {
            // Any failure, such as a null id reaching getBytes, is logged and gives null, which
            // callers must expect.
            android.util.Log.e("CANative", "getAndroidIdMD5: " + ex.getMessage());
            return null;
        }
    }

    public static String getBundleId() {
        return BuildConfig.APPLICATION_ID;
    }
}
