/*
 * Tells whether Google Play services can be used on this device, answering false instead of
 * throwing.
 */
package com.dorbevex.android.internal.utils;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public final class ApiVersionChecker {

    private ApiVersionChecker() {
    }

    /**
     * @return true when Google Play services are available on the device
     */
    public static boolean checkPlayServices(Context context) {
        try {
            // Any status other than SUCCESS counts as unavailable.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Throwable e) {
            // Catching Throwable also turns errors, such as a missing Play services class at run
            // time, into false.
            return false;
        }
    }
}
