/*
 * Supplies the device's last known location. It uses the fused provider when Play Services are
 * available, and otherwise the GPS provider and then the network provider. Fixes two hours old or
 * older are discarded, and the location last passed to saveLocation, persisted through the nested
 * Preferences and read back at construction, serves as the fallback. A new location counts as
 * worth keeping against the saved one when it is at least 100 m away or at least an hour newer.
 * The synchronous getter blocks on a latch around the same fused callback that the asynchronous
 * one uses.
 */
package com.dorbevex.android.internal.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;
import androidx.core.content.ContextCompat;

import com.dorbevex.android.internal.utils.ApiVersionChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class FaLocationManager {

    /**
     * One hour in milliseconds. A location taken at least this long after the saved one counts as
     * valid even when it is close by.
     */
    @VisibleForTesting
    final static long MINIMUM_TIME = TimeUnit.SECONDS.toMillis(3600);

    private static final Ln logger = new Ln(FaLocationManager.class);

    private final FusedLocationProviderClient mFusedLocationProviderClient;
    private final LocationManager mLocationManager;
    private final Context mContext;
    private final boolean lastKnownLocationEnabled;
    private final Preferences mPreferences;
    /**
     * Loaded from preferences in the constructor and replaced by saveLocation; returned when no
     * fresh fix is found.
     */
    private Location mLastLocation;

    public FaLocationManager(@NonNull Context context, boolean lastKnownLocationEnabled) {
        this(context, lastKnownLocationEnabled, new Preferences(context));
    }

    /**
     * Takes the Preferences so tests can supply their own; the saved location is read only once,
     * here.
     */
    @VisibleForTesting FaLocationManager(@NonNull Context context, boolean lastKnownLocationEnabled, @NonNull Preferences preferences) {
        mContext = context;
        this.lastKnownLocationEnabled = lastKnownLocationEnabled;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mPreferences = preferences;
        mLastLocation = preferences.getLocation();
        mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);
    }

    /**
     * Runs only with fine or coarse permission and lastKnownLocationEnabled, and otherwise never
     * calls the listener. With Play Services the fused result is used, falling back to
     * mLastLocation when it is null or stale. Without them, the GPS and network lookup runs on the
     * calling thread and the listener is called before returning.
     */
    @SuppressLint("MissingPermission")
    @AnyThread
    public void getLastKnownLocationAsynchronously(@NonNull final OnSuccessListener<Location> onClientSuccessListener) {
        if ((isPermissionGranted(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION)
                || isPermissionGranted(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION))
                && lastKnownLocationEnabled) {

            if (ApiVersionChecker.checkPlayServices(mContext)) {

                final OnSuccessListener<Location> onListener = new OnSuccessListener<Location>() {

                    @Override
                    public void onSuccess(Location location) {

                        Location result;
                        if (location != null) {
                            result = location;
                        } else {
                            result = mLastLocation;
                        }

                        onClientSuccessListener.onSuccess(result);
                    }
                };

                retrieveLocationFromGooglePlayServices(onListener);

            } else {
                Location location = getLocationFromAnyProvider();
                if (location == null) {
                    location = mLastLocation;
                }
                onClientSuccessListener.onSuccess(location);
            }
        } else {
            logger.d("Location permission is not granted");
        }
    }

    /**
     * Unlike the asynchronous variant, this ignores lastKnownLocationEnabled. It returns null when
     * permission is missing, or when there is neither a fresh fix nor a saved location.
     */
    @SuppressLint("MissingPermission")
    @WorkerThread
    @Nullable
    public Location getLastKnownLocationSynchronously() {

        Location res = null;

        if (isPermissionGranted(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION)
                || isPermissionGranted(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

            if (ApiVersionChecker.checkPlayServices(mContext)) {
                res = retrieveLocationFromGooglePlayServicesSynchronously();
            } else {
                res = getLocationFromAnyProvider();
            }

            if (res == null) {
                res = mLastLocation;
            }
        } else {
            logger.d("Location permission is not granted");
        }
        return res;
    }

    /**
     * GPS is preferred, and the network provider is asked only when GPS has no fix or a stale one.
     * Example: a GPS fix 3 h old and a network fix 10 min old give the network fix; if both are
     * stale, the result is null.
     */
    @AnyThread
    @VisibleForTesting
    @RequiresPermission
    @Nullable Location getLocationFromAnyProvider() {

        Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null || !isTimeLocationValid(location)) {

            Location networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (networkLocation != null && isTimeLocationValid(networkLocation)) {
                location = networkLocation;
            } else {
                location = null;
            }
        }

        return location;
    }

    /**
     * Turns the callback API into a blocking call: the listener stores the result and releases the
     * latch, which this thread awaits with no timeout. If the wait is interrupted, null is
     * returned.
     */
    @WorkerThread
    private @Nullable
    @RequiresPermission Location retrieveLocationFromGooglePlayServicesSynchronously() {

        // A one-element array lets the anonymous listener write the result.
        final Location[] res = {null};
        final CountDownLatch countDownLatch = new CountDownLatch(1);

        final OnSuccessListener<Location> onSuccessListener = new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                res[0] = location;
                countDownLatch.countDown();
            }
        };

        retrieveLocationFromGooglePlayServices(onSuccessListener);

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            logger.e(e.toString());
            res[0] = null;
        }

        return res[0];
    }

    /**
     * A null or stale fused result becomes null, and a failed task also reports null through
     * onSuccess, so callers handle a single callback path.
     */
    @AnyThread
    @RequiresPermission
    private void retrieveLocationFromGooglePlayServices(final OnSuccessListener<Location> onSuccessListener) {

        Task<Location> taskLocation = mFusedLocationProviderClient.getLastLocation();

        taskLocation.addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(@Nullable Location location) {

                Location res = null;

                logger.d("Location retrieved with Google Play Services. Result : " + (location != null ? location.toString() : null));

                if (location != null && isTimeLocationValid(location)) {
                    res = location;
                }

                onSuccessListener.onSuccess(res);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                logger.e("Location could not retrieved with Google Play Services. Result : " + e.toString());
                onSuccessListener.onSuccess(null);
            }
        });
    }

    /**
     * Valid only when the fix is strictly less than two hours old: 7,199,999 ms ago passes,
     * exactly 7,200,000 ms ago fails. A future timestamp gives a negative age and passes.
     */
    @VisibleForTesting
    boolean isTimeLocationValid(@NonNull Location location) {
        boolean res;

        long hoursInMillis = TimeUnit.HOURS.toMillis(2);
        if (TimeUtils.getCurrentTimeMillis() - location.getTime() < hoursInMillis) {
            res = true;
        } else {
            res = false;
        }

        if (!res) {
            logger.d("Location is not recent, NorleNor SDK won't process it.");
        }
        return res;
    }

    /**
     * True when nothing is saved yet, when the new location is at least 100 m from the saved one,
     * or when it is at least an hour newer. Example: 50 m away and 30 min later fails; 50 m away
     * and 61 min later passes.
     */
    private boolean isLocationValid(@NonNull Location location) {
        return mLastLocation == null
                || mLastLocation.distanceTo(location) >= 100.0f
                || location.getTime() - mLastLocation.getTime() >= MINIMUM_TIME;
    }

    @VisibleForTesting
    static boolean isPermissionGranted(@NonNull Context context, @NonNull String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Logs the time and distance gaps before rejecting. mLastLocation is non-null on that path,
     * because a null one makes isLocationValid return true.
     */
    public boolean isLocationValidFromNorleNorConditions(Location location) {

        boolean res;

        if (isLocationValid(location)) {
            res = true;
        } else {

            logger.d("The following location ("
                    + location.getLatitude()
                    + ","
                    + location.getLongitude()
                    + ") is not valid - Too close from last location (Time interval: "
                    + TimeUnit.MILLISECONDS.toSeconds(location.getTime() - mLastLocation.getTime())
                    + " s / Distance interval: "
                    + mLastLocation.distanceTo(location)
                    + " m)");

            res = false;
        }

        return res;
    }

    /**
     * Stamps the current time, so the new location passes the two-hour recency check at once.
     */
    @VisibleForTesting
    public Location createLocation(double latitude, double longitude) {
        Location location = new Location("NorleNor");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(TimeUtils.getCurrentTimeMillis());
        return location;
    }

    /**
     * The in-memory fallback is replaced before persisting, so it changes even when commit returns
     * false.
     */
    public boolean saveLocation(@NonNull Location location) {
        mLastLocation = location;
        boolean res = mPreferences.saveLocation(location);
        if (res) {
            logger.d("Location saved in SharedPreferences.");
        } else {
            logger.d("Location saved in SharedPreferences.");
        }

        return res;
    }


    /**
     * Preferences for FaLocationManager
     */
    static final class Preferences {

        private final SharedPreferences preferences;
        private final static String SHARED_PREFERENCES = "norlenor.preferences.falocationmanager";

        Preferences(Context context) {
            preferences = getPreferences(context);
        }

        @VisibleForTesting
        SharedPreferences getPreferences(Context context) {
            return context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        }

        /**
         * Coordinates are stored as raw long bits, so the doubles round-trip exactly; commit
         * writes synchronously and returns whether it succeeded.
         */
        boolean saveLocation(Location location) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("provider", location.getProvider());
            edit.putLong("latitude", Double.doubleToRawLongBits(location.getLatitude()));
            edit.putLong("longitude", Double.doubleToRawLongBits(location.getLongitude()));
            edit.putLong("time", location.getTime());
            return edit.commit();
        }

        /**
         * The provider key marks that a location is present: without it, null is returned whatever
         * the other keys hold.
         */
        @Nullable Location getLocation() {

            Location res = null;

            String provider = preferences.getString("provider", null);
            double latitude = Double.longBitsToDouble(preferences.getLong("latitude", Double.doubleToLongBits(0d)));
            double longitude = Double.longBitsToDouble(preferences.getLong("longitude", Double.doubleToLongBits(0d)));
            long time = preferences.getLong("time", 0L);

            if (provider != null) {
                res = new Location(provider);
                res.setLatitude(latitude);
                res.setLongitude(longitude);
                res.setTime(time);
            }
            return res;
        }
    }
}
