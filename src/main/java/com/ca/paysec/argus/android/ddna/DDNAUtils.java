package com.ca.paysec.argus.android.ddna;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class DDNAUtils {

    /**
     * Upper bound on consecutive polls of the active network in isOnline. There is no delay
     * between polls.
     */
    private static final int MAX_CONNECTION_TRIES = 3;

    /**
     * Generates a SHA1 hash from the provided string.
     *
     * @param toHash - String to be hashed
     * @return - String a SHA1 hashed string.
     * @throws NoSuchAlgorithmException     if requested digest algorithm is unavailable.
     * @throws UnsupportedEncodingException if encoding type of String is incorrect
     */
    public static String makeSHA1Hash(String toHash)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String result = "";
        // Null or empty input returns an empty string without hashing.
        if (toHash != null && toHash.length() != 0) {
            MessageDigest messageDigestSHA1 = MessageDigest.getInstance("SHA1");
            messageDigestSHA1.reset();
            messageDigestSHA1.update(toHash.getBytes("UTF-8"));
            byte[] resultByte = messageDigestSHA1.digest();
            for (int i = 0; i < resultByte.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1. So
                // 0x0A gives "10a", then "0a", and 0xFF gives "1ff", then "ff". The result is
                // always two characters per byte, 40 in all.
                result += Integer.toString((resultByte[i] & 0xff) + 0x100, 16).substring(1);
            }

        }

        return result;
    }

    /**
     * Checks if the device is online or not.
     *
     * @param context - app context
     * @return - true if the phone is online or false if its offline.
     */
    protected static boolean isOnline(Context context) {
        boolean isOnline = false;
        try {
            int connectionTries = 0;
            // Without ACCESS_NETWORK_STATE the method reports offline rather than calling the
            // connectivity service.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                for (; connectionTries < MAX_CONNECTION_TRIES; connectionTries++) {
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                        break;
                    }
                }
                // connectionTries reaches MAX_CONNECTION_TRIES only when no poll saw a connected
                // or connecting network.
                if (MAX_CONNECTION_TRIES != connectionTries) {
                    isOnline = true;
                }
            }
        } catch (SecurityException e) {
            Logger.d("Not able to check currently active default data network as "
                    + "ACCESS_NETWORK_STATE is not granted");
        }
        return isOnline;
    }
}
