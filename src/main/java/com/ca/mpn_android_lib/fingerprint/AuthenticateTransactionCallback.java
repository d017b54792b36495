/*
 * Callback for transaction fingerprint authentication that receives an AuthenticationResponse on
 * success.
 */
package com.ca.mpn_android_lib.fingerprint;

import com.ca.mobile3ds.beans.AuthenticationResponse;

public interface AuthenticateTransactionCallback extends FingerPrintAuthenticationCallback {
    void onAuthenticationSuccess(AuthenticationResponse authenticateTransactionResponse);
}
