/*
 * Outcomes besides success that a fingerprint prompt reports to its caller.
 */
package com.ca.mpn_android_lib.fingerprint;

public interface FingerPrintAuthenticationCallback {
    void onAuthenticationFailure(String errorMessage);
    void onAuthenticationFallback();
    void onAuthenticationCancelled();
}
