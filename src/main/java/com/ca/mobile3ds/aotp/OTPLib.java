/*
 * Lazily built singleton holding the library OTP object and the Mobile3DSDBStore wired into it.
 * getInstance returns null until init runs, and later init calls are ignored, keeping the first
 * Context.
 */
package com.ca.mobile3ds.aotp;

import android.content.Context;

import com.quateren.aotp.lib.OTP;
import com.quateren.aotp.lib.store.Store;

public class OTPLib {

    private OTP otp;
    private static OTPLib lib;
    private static Store store;

    public static void init(Context context) {
        if (lib == null) {
            lib = new OTPLib();
            OTP otp = new OTP(context);
            store = new Mobile3DSDBStore(context);
            otp.setStore(store);
            lib.setOtp(otp);
        }

    }

    public static OTPLib getInstance() {
        return lib;
    }

    public OTP getOtp() {
        return otp;
    }

    public void setOtp(OTP otp) {
        this.otp = otp;
    }

    public Store getStore() {
        return store;
    }

    public Mobile3DSDBStore getMobile3DSDBStore() {
        // The cast succeeds because init only ever assigns a Mobile3DSDBStore.
        return (Mobile3DSDBStore) store;
    }
}
