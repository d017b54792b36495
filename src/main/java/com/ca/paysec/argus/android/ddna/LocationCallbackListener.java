/*
 * Callback that receives a location as a latitude and longitude pair of doubles.
 */
package com.ca.paysec.argus.android.ddna;

interface LocationCallbackListener {
    void setLocationDetails(double latitude, double longitude);
}
