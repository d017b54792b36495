/*
 * Collects device attributes and combines them into one JSON signature. A single shared instance
 * holds eleven attribute buckets built from one Context. collectDeviceDNA fills each bucket in
 * turn and keeps each bucket's JSON in a map keyed by bucket name. It then either builds the
 * signature at once or waits for a location fix, whose callback adds a "location" entry and builds
 * it. createDeviceSignatureJSON merges the map, can add timings, and hands the result to the
 * static callback listener, while the configure and disable calls update bucket flags on a
 * background pool.
 */
package com.ca.paysec.argus.android.ddna;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.scottyab.rootbeer.RootBeer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DeviceDNA class is responsible for collecting the device DNA
 * attributes.
 */
class DeviceDNA implements LocationCallbackListener {
	private static final String TAG = "DeviceDNA";

	/**
	 * The one instance made by getDeviceDNAInstance; being static, it is kept for the life of the
	 * process.
	 */
	private static DeviceDNA dnaInstance = null;
	private Context context;

	/**
	 * Each bucket is built once in the constructor with the same Context. Every later call reaches
	 * these same objects, so flags set through the disable and configure methods are seen by later
	 * collections.
	 */
	private AttributeBucket wifiDetails, telephonyDetails, systemDetails, settingsDetails, hardwareDetails,
			displayDetails, commonDetails, cameraDetails, buildDetails, browserDetails, bluetoothDetails;
	/**
	 * Stays null until a collection runs with location permission granted;
	 * createDeviceSignatureJSON uses the null to leave location out of the timing report.
	 */
	private LocationDetails locationDetails;
	
	/**
	 * Maps each bucket name to that bucket's JSON. collectDeviceDNA and setLocationDetails write
	 * to it, and createDeviceSignatureJSON reads it; putting a name that is already present
	 * replaces the earlier entry.
	 */
	private Map<String, JSONObject> jsonBucketMap = new HashMap<String, JSONObject>();
	private DeviceDNATaskExecutor executor = DeviceDNATaskExecutor.getInstance();

	/**
	 * Replaced by each createDeviceSignatureJSON call; the advertising-ID task later writes into
	 * its "common" object in place.
	 */
	JSONObject jsonDeviceDNA = null;
	JSONObject jsonLocation = null;
	/**
	 * Static, so the listener set by the most recent collectDeviceDNA call receives every
	 * signature built afterwards, including ones triggered by location updates.
	 */
	private static ArgusMobileClientCallback callbackListener;

	// Constructor - takes Application Context as parameter
	private DeviceDNA(Context context) {
		this.context = context;
		// Initialize device detail objects
		wifiDetails = new WifiDetails(this.context);
		telephonyDetails = new TelephonyDetails(this.context);
		systemDetails = new SystemDetails(this.context);
		settingsDetails = new SettingsDetails(this.context);
		hardwareDetails = new HardwareDetails(this.context);
		displayDetails = new DisplayDetails(this.context);
		commonDetails = new CommonDetails(this.context);
		cameraDetails = new CameraDetails(this.context);
		buildDetails = new BuildDetails(this.context);
		browserDetails = new BrowserDetails(this.context);
		bluetoothDetails = new BluetoothDetails(this.context);
	}

	/**
	 * Only the Context passed on the first call is used; later calls return the existing instance
	 * and ignore their argument.
	 */
	public static DeviceDNA getDeviceDNAInstance(Context context) {
		if (null == dnaInstance) {
			dnaInstance = new DeviceDNA(context);
		}
		return dnaInstance;

	}
	
	public void enableTimeAudit() {
		AttributeBucket.enableTimeAudit();
	}
	
	public void disableTimeAudit() {
		AttributeBucket.disableTimeAudit();
	}

	/**
	 * This API will be used externally to disable a list of attribute IDs
	 * explicitly
	 * 
	 * @param attrList
	 *            List of attributes which need to be disabled
	 * @param disableFlag
	 *            Flag value to disable or enable the attribute ID
	 */
	public void disableDeviceDNAAttributes(final List<AttributeIdentifier> attrList, final boolean disableFlag) {
		try {
			// The task runs later on the priority pool at HIGH priority, so this method returns
			// before any bucket flag changes. The catch covers only a failed submit, not errors
			// thrown inside run.
			executor.priorityBackgroundTasksExecutor().submit(new PriorityRunnable(ThreadPriority.HIGH) {

				// The same list goes to every bucket. Each bucket acts only on the ids it has a
				// case for and skips the rest, as the switch in DisplayDetails shows.
				public void run() {
					wifiDetails.setDisabledAttribute(attrList, disableFlag);
					telephonyDetails.setDisabledAttribute(attrList, disableFlag);
					systemDetails.setDisabledAttribute(attrList, disableFlag);
					settingsDetails.setDisabledAttribute(attrList, disableFlag);
					hardwareDetails.setDisabledAttribute(attrList, disableFlag);
					displayDetails.setDisabledAttribute(attrList, disableFlag);
					commonDetails.setDisabledAttribute(attrList, disableFlag);
					cameraDetails.setDisabledAttribute(attrList, disableFlag);
					buildDetails.setDisabledAttribute(attrList, disableFlag);
					browserDetails.setDisabledAttribute(attrList, disableFlag);
					bluetoothDetails.setDisabledAttribute(attrList, disableFlag);
				}
			});

		} catch (Exception e) {
			Logger.e("Failed to disable attribute list for DeviceDNA buckets", e);
		}
	}

	/**
	 * This API will be used with the list of Attribute IDs which need to be
	 * explicitly collected otherwise will be ignored.
	 * 
	 * @param attrList
	 *            List of attributes which are going to be collected
	 * @param configFlag
	 *            Flag value to collect or not the attribute ID
	 */
	public void configureDeviceDNAAttributes(final List<AttributeIdentifier> attrList, final boolean configFlag) {
		try {
			executor.priorityBackgroundTasksExecutor().submit(new PriorityRunnable(ThreadPriority.HIGH) {
				
				// As with disabling, this runs asynchronously; each bucket sets collection flags
				// only for the ids it handles.
				public void run() {
					wifiDetails.configureBucket(attrList, configFlag);
					telephonyDetails.configureBucket(attrList, configFlag);
					systemDetails.configureBucket(attrList, configFlag);
					settingsDetails.configureBucket(attrList, configFlag);
					hardwareDetails.configureBucket(attrList, configFlag);
					displayDetails.configureBucket(attrList, configFlag);
					commonDetails.configureBucket(attrList, configFlag);
					cameraDetails.configureBucket(attrList, configFlag);
					buildDetails.configureBucket(attrList, configFlag);
					browserDetails.configureBucket(attrList, configFlag);
					bluetoothDetails.configureBucket(attrList, configFlag);
				}
			});

		} catch (Exception e) {
			Logger.e("Failed to configure attribute list for DeviceDNA buckets", e);
		}
	}

	/**
	 * This API is used to collect device DNA. Clients are supposed to
	 * implement method 'finishDeviceDNACollection' of 'ArgusMobileClientCallback' interface
	 * and derive their own business logic using the generated JSON signature 
	 * @param callbackListener Callback object reference 
	 */
	public void collectDeviceDNA(ArgusMobileClientCallback callbackListener){
		try {
			// Stored statically, so a later call replaces the listener for all pending and future
			// signatures.
			DeviceDNA.callbackListener = callbackListener;
			Logger.setLoggable(true);
			
			try {
				// Starts an asynchronous lookup and returns at once; collection does not wait for
				// it, and a failure here is only logged.
				getAdvertisingId();
			} catch (Exception e) {
				Logger.e(" AdvertisementId is not available", e);
			}

			// Auditing is turned on for every collection, whatever an earlier disableTimeAudit
			// call set.
			enableTimeAudit();
			
			// Buckets are collected one after another on the calling thread, and each bucket's
			// JSON is taken right after its own collection.
			wifiDetails.collectAttributeValues();
			jsonBucketMap.put(wifiDetails.bucketName, wifiDetails.toJSON());

			telephonyDetails.collectAttributeValues();
			jsonBucketMap.put(telephonyDetails.bucketName, telephonyDetails.toJSON());

			systemDetails.collectAttributeValues();
			jsonBucketMap.put(systemDetails.bucketName, systemDetails.toJSON());

			settingsDetails.collectAttributeValues();
			jsonBucketMap.put(settingsDetails.bucketName, settingsDetails.toJSON());

			hardwareDetails.collectAttributeValues();
			jsonBucketMap.put(hardwareDetails.bucketName, hardwareDetails.toJSON());

			displayDetails.collectAttributeValues();
			jsonBucketMap.put(displayDetails.bucketName, displayDetails.toJSON());

			commonDetails.collectAttributeValues();
			jsonBucketMap.put(commonDetails.bucketName, commonDetails.toJSON());

			cameraDetails.collectAttributeValues();
			jsonBucketMap.put(cameraDetails.bucketName, cameraDetails.toJSON());

			buildDetails.collectAttributeValues();
			jsonBucketMap.put(buildDetails.bucketName, buildDetails.toJSON());

			browserDetails.collectAttributeValues();
			jsonBucketMap.put(browserDetails.bucketName, browserDetails.toJSON());

			bluetoothDetails.collectAttributeValues();
			jsonBucketMap.put(bluetoothDetails.bucketName, bluetoothDetails.toJSON());
			
			//Check for the permissions - ACCESS_FINE_LOCATION , 'ACCESS_COARSE_LOCATION' 
			if(LocationDetails.isLocationPermissionGranted(this.context)) {			
				// With permission granted, building the signature is deferred to the
				// setLocationDetails callback. Without it, the signature is built now and has no
				// location entry.
				locationDetails = new LocationDetails(this.context, this);
				locationDetails.startUpdatingLocation();
			} else {
				createDeviceSignatureJSON();
			}

			
		} catch (Exception e) {
			// A failure anywhere above ends collection, and the signature is built from the
			// buckets stored so far.
			Logger.e("Execution is interrupted ...", e);
			createDeviceSignatureJSON();
		}
	}

	
	private void createDeviceSignatureJSON() {
		// A new object on each call, so a listener that kept an earlier signature does not see
		// later buckets.
		jsonDeviceDNA = new JSONObject();
		try {
			Set<String> bucketNames = jsonBucketMap.keySet();
			// The map is a HashMap, so buckets appear in no defined order. A JSONException on one
			// bucket skips only that bucket.
			for (String bucketName : bucketNames) {
				try {
					JSONObject jsonBucketObject = jsonBucketMap.get(bucketName);
					jsonDeviceDNA.put(bucketName, jsonBucketObject);
					Log.d(TAG, "Added bucket: " + bucketName);
				} catch (JSONException e) {
					Logger.e("Error: Failed to generate device signature JSON object", e);
				}
			}
		} catch (Exception e) {
			Logger.e("Error while generating device signature", e); 
		}
		
		// The report lists each bucket's time and their sum. For example, if the eleven buckets
		// each report 2 and location reports 10, totalTime is 11 × 2 + 10 = 32.
		if (AttributeBucket.isTimeAuditEnabled()) {
			JSONObject jsonTimeConsumed = new JSONObject();
			try {

				long totalTimeConsumed = 0;

				long timeConsumed = bluetoothDetails.getTimeConsumed();
				Logger.d("Time required for collecting BLUETOOTH attributes: " + String.valueOf(timeConsumed));
				jsonTimeConsumed.put("bluetooth", timeConsumed);
				totalTimeConsumed += timeConsumed;

				timeConsumed = browserDetails.getTimeConsumed();
				Logger.d("Time required for collecting BROWSER attributes: " + String.valueOf(timeConsumed));
				jsonTimeConsumed.put("browser", timeConsumed);
				totalTimeConsumed += timeConsumed;

				timeConsumed = buildDetails.getTimeConsumed();
				Logger.d("Time required for collecting BUILD attributes: " + String.valueOf(timeConsumed));
				jsonTimeConsumed.put("build", timeConsumed);
				totalTimeConsumed += timeConsumed;

				timeConsumed = cameraDetails.getTimeConsumed();
				Logger.d("Time required for collecting CAMERA attributes: " + String.valueOf(timeConsumed));
				jsonTimeConsumed.put("camera", timeConsumed);
				totalTimeConsumed += timeConsumed;

				timeConsumed = commonDetails.getTimeConsumed();
				Logger.d("Time required for collecting COMMON attributes: " + String.valueOf(timeConsumed));
				jsonTimeConsumed.put("common", timeConsumed);
				totalTimeConsumed += timeConsumed;

				timeConsumed = displayDetails.getTimeConsumed();
				Logger.d("Time required for collecting DISPLAY attributes: " + String.valueOf(timeConsumed));
				jsonTimeConsumed.put("display", timeConsumed);
				totalTimeConsumed += timeConsumed;

				timeConsumed = hardwareDetails.getTimeConsumed();
				Logger.d("Time required for collecting HARDWARE attributes: " + String.valueOf(timeConsumed));
				jsonTimeConsumed.put("hardware", timeConsumed);
				totalTimeConsumed += timeConsumed;

				
				// Location time is counted only when a LocationDetails was created, that is, when
				// permission was granted.
				if(null != locationDetails) {
					timeConsumed = locationDetails.getTimeConsumed();
					Logger.d("Time required for collecting LOCATION attributes: " + String.valueOf(timeConsumed));
					jsonTimeConsumed.put("location", timeConsumed);
					totalTimeConsumed += timeConsumed;
				}
				
				timeConsumed = settingsDetails.getTimeConsumed();
				Logger.d("Time required for collecting SETTINGS attributes: " + String.valueOf(timeConsumed));
				jsonTimeConsumed.put("settings", timeConsumed);
				totalTimeConsumed += timeConsumed;

				timeConsumed = systemDetails.getTimeConsumed();
				Logger.d("Time required for collecting SYSTEM attributes: " + String.valueOf(timeConsumed));
				jsonTimeConsumed.put("system", timeConsumed);
				totalTimeConsumed += timeConsumed;

				timeConsumed = telephonyDetails.getTimeConsumed();
				Logger.d("Time required for collecting TELEPHONY attributes: " + String.valueOf(timeConsumed));
				jsonTimeConsumed.put("telephony", timeConsumed);
				totalTimeConsumed += timeConsumed;

				timeConsumed = wifiDetails.getTimeConsumed();
				Logger.d("Time required for collecting WIFI attributes: " + String.valueOf(timeConsumed));
				jsonTimeConsumed.put("wifi", timeConsumed);
				totalTimeConsumed += timeConsumed;

				Logger.d("Total time consumed: " + String.valueOf(totalTimeConsumed));
				jsonTimeConsumed.put("totalTime", totalTimeConsumed);
				
				jsonDeviceDNA.put("timeConsumed", jsonTimeConsumed);

			} catch (JSONException e) {
				Logger.e("Error while building time values for Device DNA buckets", e);
			}
		}
		
		// The second argument is always null here; the signature is delivered even when some
		// buckets failed and are missing.
		if(callbackListener != null) {
			callbackListener.finishDeviceDNACollection(jsonDeviceDNA, null);
		} else {
			Logger.e("Call back listener object (ArgusMobileClientCallback) is not set");
		}
	}

	/**
	 * This API will check if device is rooted
	 * 
	 * @return <b>true</b> if device is rooted <b>false</b> if device is not
	 *         rooted
	 */
	public boolean isDeviceRooted() {
		boolean isDeviceRooted = false;
		// RootBeer performs the root checks; the native read-access check runs only when its
		// native library can be loaded.
		RootBeer rootBeer = new RootBeer(context);
		if (rootBeer.canLoadNativeLibrary())
			rootBeer.checkForNativeLibraryReadAccess();

		if (rootBeer.isRooted()) {
			isDeviceRooted = true;
		}
		return isDeviceRooted;
	}

	private void getAdvertisingId() {

		// The lookup blocks, so doInBackground runs it on a worker thread. onPostExecute then
		// receives the result on the main thread.
		class GetAdvIDTask extends AsyncTask<Void, Void, String> {
			@Override
			protected String doInBackground(Void... params) {// get the
																// advertising ID
				// By default, the advertising ID is empty
				String advertisingId = "";
				AdvertisingIdClient.Info adInfo = null;
				try {
					// The ID is requested only when Play services report SUCCESS; otherwise adInfo
					// stays null and the empty default is returned.
					if (GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
						adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
					} else {
						Logger.e("Google Play Service is not available");
					}
				} catch (GooglePlayServicesNotAvailableException e) {
					Logger.e("Failed to retrieve advertising identifier", e);
				} catch (GooglePlayServicesRepairableException e) {
					Logger.e("Failed to retrieve advertising identifier", e);
				} catch (IllegalStateException e) {
					Logger.e("Failed to retrieve advertising identifier", e);
				}catch (Exception e) {
					Logger.e("Failed to retrieve advertising identifier", e);
				}

				// The ID is read only when info was obtained; a failure here also falls back to
				// the empty default.
				try {
					if (adInfo != null) {
						advertisingId = adInfo.getId();
					}
				} catch (Exception e) {
					Logger.e("Failed to retrieve advertising identifier", e);
				}
				return advertisingId;
			}

			@Override
			protected void onPostExecute(String advId) {

				try {
					if (advId != null) {
						Logger.d("AdevrtisingId for this device is " + advId);
						// The ID is added only if a signature has already been built. It goes into
						// that object in place, so a listener that already received it sees the
						// new field only if it reads the object again.
						if(jsonDeviceDNA != null) {
						JSONObject jsonCommon = jsonDeviceDNA.getJSONObject("common");
						jsonCommon.put("advertisingId", advId);
						}
					} else {
						JSONObject jsonCommon = jsonDeviceDNA.getJSONObject("common");
						jsonCommon.put("advertisingId", "");
					}
				} catch (JSONException e) {
					Logger.e("Failed to retrieve advertising identifier", e);
				}
			}
		}

		GetAdvIDTask task = new GetAdvIDTask();
		task.execute();
	}

	public String getVersion() {
		return "1.0";
	}

	@Override
	public void setLocationDetails(double latitude, double longitude) {
		// Coordinates are stored as strings, for example latitude 51.5 becomes "51.5". Each fix
		// replaces the "location" entry and rebuilds the signature, so every call delivers the
		// signature to the listener again.
		jsonLocation = new JSONObject();
		try {
			jsonLocation.put("longitude", String.valueOf(longitude));
			jsonLocation.put("latitude", String.valueOf(latitude));
			jsonBucketMap.put("location",jsonLocation);
			createDeviceSignatureJSON();
		} catch (JSONException e) {
			Logger.e("Failed to create JSON object with location details", e);
		}
	}
}
