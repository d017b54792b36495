/*
 * Collects the device's latitude and longitude once, hands them to a LocationCallbackListener and
 * records how long that took. startUpdatingLocation checks fine-location permission and builds the
 * inner GPSLocation. GPSLocation answers at once from the best provider's last known fix. Failing
 * that, it posts a delayed timeout message to MessageHandler and registers for updates from the
 * network provider when online, or from GPS otherwise. A location update, a disabled provider or
 * the timeout removes the listener and reports. Failures report (-1, -1). startTime must run
 * before stopTime, because timeConsumed first holds the start timestamp and then the elapsed time.
 */
package com.ca.paysec.argus.android.ddna;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import org.json.JSONObject;

class LocationDetails {

    //Time limit for location services in millis
    private static long GPSTimeOut = 3000;

    //Criteria for picking up location provider
    static Criteria criteria = new Criteria();

    /**
     * Set only when permission is granted; MessageHandler checks it for null before acting on a
     * timeout.
     */
    private GPSLocation mGPSlocation = null;
    private JSONObject jsonDNA = null;
    /**
     * Created only when no cached fix exists; onLocationChanged and onProviderDisabled cancel its
     * pending message by handlerConstant.
     */
    private MessageHandler mTimeoutHandler = null;
    /**
     * Holds epoch millis between startTime and stopTime, then the duration: a start of 1000 and a
     * stop at 1250 leave 250.
     */
    protected long timeConsumed = 0;

    //Used to send back request to SDK once the Location Details are collected.
    LocationCallbackListener mCallbackListener = null;
    Context applicationContext = null;

    //Constructor for passing application context and callback
    LocationDetails(@NonNull Context appContext, @NonNull LocationCallbackListener callback)
    {
        this.applicationContext = appContext;
        this.mCallbackListener = callback;

        // criteria is static, so every constructor reconfigures the one instance that
        // getBestProvider later reads: low power, fine accuracy, no speed, altitude, bearing or
        // cost.
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setCostAllowed(false);
        criteria.setBearingRequired(false);
    }

    public static boolean isLocationPermissionGranted(Context context) {
        return (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }
    /**
     * Method to measure timing before and after collection of data point for validation purpose
     */
    protected void startTime() {
        timeConsumed = System.currentTimeMillis();
    }

    /**
     * Method to stop timing after and update timing for collection of data point for validation purpoes
     */
    protected void stopTime() {
        timeConsumed = System.currentTimeMillis() - timeConsumed;
    }

    public long getTimeConsumed() {
        return timeConsumed;
    }

    //this function is called to collect GPS details
    public void startUpdatingLocation(){
        try {
            // Timing starts before the permission check so the denied path still records an
            // elapsed time.
            startTime();

            if (ContextCompat.checkSelfPermission(applicationContext,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mGPSlocation = new GPSLocation(applicationContext, mCallbackListener);

            } else {
                stopTime();
                // (-1, -1) is the value every failure path sends to the callback in place of real
                // coordinates.
                mCallbackListener.setLocationDetails(-1, -1);
            }

        } catch (Exception e) {
            stopTime();
            Logger.e("Failed to collect location details.", e);
        }
    }

    //Method to handle timing mechanism for location updating
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            // Acts only on this instance's tagged message while no response has been recorded; the
            // update and provider-disabled paths clear the flag, so a timeout firing after them
            // reports nothing.
            if (mGPSlocation != null && msg.what == mGPSlocation.handlerConstant && mGPSlocation.isGPSNotResponded()) {
                mGPSlocation.removeLocationUpdateListener();
                stopTime();
                mGPSlocation.callBack.setLocationDetails(-1,-1);
            }
            super.handleMessage(msg);
        }
    }

    private class GPSLocation implements LocationListener {

        private LocationManager locationManager = null;
        private boolean isGPSNotResponded = true;
        private LocationCallbackListener callBack = null;

        /**
         * The low 32 bits of the current millis, used as the message what so this timeout can be
         * matched and removed.
         */
        private int handlerConstant;

        private GPSLocation(Context context, LocationCallbackListener locationCallback) throws ArgusMobileSDKError {
            try {
                callBack = locationCallback;
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                // enabledOnly is true, so only providers currently switched on are considered.
                String provider = locationManager.getBestProvider(criteria, true);
                Location location = locationManager.getLastKnownLocation(provider);
                // A cached fix is reported immediately, so no timer or listener is registered in
                // that case.
                if (location != null) {
                    stopTime();
                    callBack.setLocationDetails(location.getLatitude(), location.getLongitude());
                } else {
                    Message msg = new Message();
                    handlerConstant = (int) System.currentTimeMillis();
                    msg.what = handlerConstant;

                    mTimeoutHandler = new MessageHandler();
                    // Fires after GPSTimeOut, 3000 ms, if no update has arrived by then.
                    mTimeoutHandler.sendMessageDelayed(msg, GPSTimeOut);
                    // The minimum time of 15000 ms and distance of 100 m barely matter, since the
                    // first update unregisters the listener.
                    if (DDNAUtils.isOnline(applicationContext)) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 100, this);
                    } else {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000, 100, this);
                    }
                }
            } catch (SecurityException e) {
                Logger.e("1002: Location - Required Permissions are not given");
                // Clearing the flag stops MessageHandler from reporting a second time if its
                // message was already posted.
                setGPSNotResponded(false);
                callBack.setLocationDetails(-1, -1);
            } catch (IllegalArgumentException e) {
                Logger.e("1002: Error while getting location ", e);
                setGPSNotResponded(false);
                callBack.setLocationDetails(-1, -1);
            } catch (Exception e) {
                Logger.e("1002: Exception while extracting Location Details", e);
                setGPSNotResponded(false);
                callBack.setLocationDetails(-1, -1);
            }
        }

        public void onLocationChanged(Location location) {
            if (location == null) {
                return;
            }

            try {
                Logger.d("GPS Info:"+"Latitude:" + location.getLatitude() + ",Longitude:" + location.getLongitude());
                // Unregister and cancel the timeout before reporting, so neither another update
                // nor the timer reaches the callback afterwards.
                removeLocationUpdateListener();
                setGPSNotResponded(false);
                mTimeoutHandler.removeMessages(mGPSlocation.handlerConstant);

                Logger.d("*** Update location details...");
                stopTime();
                callBack.setLocationDetails(location.getLatitude(), location.getLongitude());
            } catch (Exception e) {
                Logger.d("1002"+"Exception while extracting Location Details", e);
                //call callback with error location
                callBack.setLocationDetails(-1, -1);
            }
        }

        public void onProviderDisabled(String provider) {
            try {
                Logger.d("Risk Minder GPS Information: GPS Provider is Disabled");
                removeLocationUpdateListener();
                setGPSNotResponded(false);
                // Cancels the timeout posted by the constructor, because this path reports a
                // result itself.
                mTimeoutHandler.removeMessages(mGPSlocation.handlerConstant);

                // Falls back to the most accurate cached fix from any enabled provider, or (-1,
                // -1) when none exists.
                Location location = getLastKnownLocation();
                if (location == null) {
                    stopTime();
                    callBack.setLocationDetails(-1, -1);
                } else {
                    stopTime();
                    callBack.setLocationDetails(location.getLatitude(), location.getLongitude());
                }
            } catch (Exception e) {
                Logger.d("1002"+"Exception while extracting Location Details", e);
                //call callback with error location
                stopTime();
                callBack.setLocationDetails(-1, -1);
            }
        }

        public void onProviderEnabled(String provider) {
            Logger.d( "Risk Minder GPS Information:GPS Provider is Enabled ");
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Logger.d( "Risk Minder GPS Information:GPS status has been changed.");
        }

        public boolean isGPSNotResponded() {
            return isGPSNotResponded;
        }

        public void setGPSNotResponded(boolean isGPSNotResponded) {
            this.isGPSNotResponded = isGPSNotResponded;
        }

        private void removeLocationUpdateListener() {
            locationManager.removeUpdates(this);
        }

        /**
         * Scans enabled providers and keeps the fix with the smallest accuracy radius: with cached
         * fixes of 20 m and 5 m, the 5 m one is returned. Returns null when no provider has a fix.
         */
        private Location getLastKnownLocation() {
            Location bestLocation = null;

            LocationManager mLocationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = mLocationManager.getProviders(true);
            bestLocation = null;
            for (String provider : providers) {
                // The permission is checked before each getLastKnownLocation call; providers are
                // skipped when it is not granted.
                if (ActivityCompat.checkSelfPermission(applicationContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Location l = mLocationManager.getLastKnownLocation(provider);
                    if (l == null) {
                        continue;
                    }

                    // Strict less-than means that on a tie the earlier provider's fix is kept.
                    if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                        bestLocation = l;
                    }
                }
            }
            return bestLocation;
        }
    }
}
