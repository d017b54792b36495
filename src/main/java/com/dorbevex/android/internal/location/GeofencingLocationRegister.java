/*
 * Keeps the fused client's registered geofences in step with the areas of the loaded campaigns.
 * register diffs the current area ids against the id list persisted in SharedPreferences, then
 * asks the GeofencingClient to remove stale ids and add new areas. The persisted list changes only
 * in the success callbacks of those asynchronous calls, so it records what the client has
 * confirmed. Each area's transition type comes from the trigger event name in the Database. All
 * geofences fire the receiver's geofencing PendingIntent.
 */
package com.dorbevex.android.internal.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeofencingLocationRegister {

	private final static Ln logger = new Ln(GeofencingLocationRegister.class);

	/**
	 * Version of the stored id list; a stored VERSION below this wipes the preferences in
	 * migrateGeofenceData.
	 */
	private static final Integer VERSION_SHARED_PREFERENCES = 1;

	private static final String VERSION = "VERSION";
	/**
	 * Key for the comma-joined ids of the geofences the client last confirmed.
	 */
	private static final String LOADED_GEOFENCES = "LOADED_GEOFENCES";

	private final GeofencingClient mGeofencingClient;
	private final CampaignTriggerManager campaignTriggerManager;
	private final SharedPreferences mSharedPreferences;
	private final Database mDatabase;
	private final Context mContext;
	private final PendingIntent mPendingIntent;

	public GeofencingLocationRegister(@NonNull Context context,
									  @NonNull CampaignTriggerManager mCampaignTriggerManager,
									  @NonNull Database database) {
		mContext = context;
		campaignTriggerManager = mCampaignTriggerManager;
		mGeofencingClient = LocationServices.getGeofencingClient(mContext);
		mPendingIntent = FaSdkReceiver.getGeofencingPendingIntent(mContext);
		mDatabase = database;
		mSharedPreferences = mContext.getSharedPreferences("dorbevex_geofencing", Context.MODE_PRIVATE);
		// Runs last in the constructor because it needs mSharedPreferences.
		migrateGeofenceData();
	}

	/**
	 * Campaigns are loaded before their geofencing areas are read.
	 */
	public void register() {
		campaignTriggerManager.loadCampaigns();
		registerGeofences(campaignTriggerManager.getAllGeofencingAreas());
	}

	/**
	 * Synchronized so two calls never compute their diffs at the same time. A null list does
	 * nothing, while an empty list schedules every stored id for removal. Example: stored {a,b}
	 * and ongoing {b,c} remove a and add c.
	 */
	synchronized private void registerGeofences(List<CampaignGeofencingArea> campaignGeofencingAreasOnGoing) {

		if (campaignGeofencingAreasOnGoing != null) {

			List<String> listOfGeofenceRequestIdsFromSharedPreferences = loadGeofenceRequestIdsFromSharedPreferences();
			List<String> listOfGeofenceRequestIdsOnGoing = new ArrayList<>();
			List<CampaignGeofencingArea> geofencesToAdd = new ArrayList<>();
			List<String> geofenceRequestIdsToRemove = new ArrayList<>();

			for (CampaignGeofencingArea campaignGeofencingArea : campaignGeofencingAreasOnGoing) {

				String geofenceRequestId = campaignGeofencingArea.getAreaId();
				listOfGeofenceRequestIdsOnGoing.add(geofenceRequestId);

				if (!listOfGeofenceRequestIdsFromSharedPreferences.contains(geofenceRequestId)) {
					geofencesToAdd.add(campaignGeofencingArea);
				}
			}

			// Stored ids that no ongoing area still uses are scheduled for removal.
			for (String geofenceRequestIdSharedPreferences : listOfGeofenceRequestIdsFromSharedPreferences) {
				if (!listOfGeofenceRequestIdsOnGoing.contains(geofenceRequestIdSharedPreferences)) {
					geofenceRequestIdsToRemove.add(geofenceRequestIdSharedPreferences);
				}
			}

			// Remove geofences
			if (!geofenceRequestIdsToRemove.isEmpty()) {
				removeGeofencesCampaigns(geofenceRequestIdsToRemove);
			}

			// Add Geofence
			if (!geofencesToAdd.isEmpty()) {
				addGeofencesCampaigns(geofencesToAdd);
			}
		}
	}

	@WorkerThread
	public void unregisterGeofences(Campaign campaign) {

		List<? extends CampaignGeofencingArea> allGeofenceCampaigns = campaign.getAllGeofences();

		List<String> geofencesToRemove = new ArrayList<>();

		if (allGeofenceCampaigns != null && !allGeofenceCampaigns.isEmpty()) {
			for (CampaignGeofencingArea geofenceCampaign : allGeofenceCampaigns) {
				String geofenceRequestId = geofenceCampaign.getAreaId();
				geofencesToRemove.add(geofenceRequestId);
			}
		}

		removeGeofencesCampaigns(geofencesToRemove);
	}

	/**
	 * Clearing the stored ids first makes every ongoing area count as new, so all of them are
	 * added again.
	 */
	public void registerGeofencesFromReboot() {
		clearSharedPreferences();
		register();
	}

	private void migrateGeofenceData() {
		// A missing VERSION reads as 0, so a first run or unversioned data is cleared; VERSION is
		// written again on the next save.
		if (mSharedPreferences.getInt(VERSION, 0) < VERSION_SHARED_PREFERENCES) {
			boolean cleared = clearSharedPreferences();
			if (cleared) {
				logger.d("Migrated geofence data to version : " + VERSION_SHARED_PREFERENCES);
			}
		}
	}

	@SuppressLint("CommitPrefEdits")
	private boolean saveGeofenceRequestIdsFromSharedPreferences(List<String> geofenceRequestIds) {

		// An empty list stores an empty string, which loads back as an empty list.
		String value = TextUtils.join(",", geofenceRequestIds);

		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(LOADED_GEOFENCES, value);
		editor.putInt(VERSION, VERSION_SHARED_PREFERENCES);
		return editor.commit();
	}

	private boolean clearSharedPreferences() {
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		edit.clear();
		return edit.commit();
	}

	@NonNull
	private List<String> loadGeofenceRequestIdsFromSharedPreferences() {
		List<String> geofenceRequestIds = new ArrayList<>();

		String value = mSharedPreferences.getString(LOADED_GEOFENCES, null);
		// A missing or empty value yields an empty, mutable list, which callers extend or prune.
		if (!TextUtils.isEmpty(value)) {
			geofenceRequestIds.addAll(Arrays.asList(value.split(",")));
		}
		return geofenceRequestIds;
	}

	@SuppressLint("MissingPermission")
	private void addGeofencesCampaigns(List<CampaignGeofencingArea> campaignGeofencingAreas) {

		// Without fine location permission nothing is added and the stored list stays unchanged,
		// so these areas count as new again on the next register.
		if (FaLocationManager.isPermissionGranted(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION)) {

			List<Geofence> geofences = new ArrayList<>();

			for (CampaignGeofencingArea areas : campaignGeofencingAreas) {
				// Each area builds its Geofence with the transition type looked up from its
				// trigger event.
				Geofence geofence = areas.getGeofence(getTransitionType(areas.getAreaId()));
				geofences.add(geofence);
			}

			if (!geofences.isEmpty()) {
				final GeofencingRequest geofencingRequest = getGeofencingRequest(geofences);
				mGeofencingClient.addGeofences(geofencingRequest, mPendingIntent)
						.addOnSuccessListener(new OnSuccessListener<Void>() {
							@Override
							public void onSuccess(Void aVoid) {

								StringBuilder res = new StringBuilder();
								res.append("The following geofences were added with success : ").append("\n");
								res.append("-------------").append("\n");

								// The stored list is reloaded when the callback runs, and the
								// newly added ids are merged in without duplicates.
								List<String> geofencesToAdd = loadGeofenceRequestIdsFromSharedPreferences();

								for (Geofence geofence : geofencingRequest.getGeofences()) {
									String geofenceRequestId = geofence.getRequestId();
									res.append("Geofence request identifier : ").append(geofenceRequestId).append("\n");
									if (!geofencesToAdd.contains(geofenceRequestId)) {
										geofencesToAdd.add(geofenceRequestId);
									}
								}

								res.append("-------------").append("\n");

								logger.d(res.toString());

								saveGeofenceRequestIdsFromSharedPreferences(geofencesToAdd);

							}
						}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {

						// Only ApiException status codes are logged; in every failure case the
						// stored list is left unchanged.
						if (e instanceof ApiException) {
							ApiException apiException = (ApiException) e;
							int statusCode = apiException.getStatusCode();
							switch (statusCode) {
								case GeofenceStatusCodes
										.GEOFENCE_NOT_AVAILABLE:
									logger.e("Geofence service is not available now : " + e.getMessage());
									break;
								case GeofenceStatusCodes
										.GEOFENCE_TOO_MANY_GEOFENCES:
									logger.e("Too many geofences registered : " + e.getMessage());
									break;
								case GeofenceStatusCodes
										.GEOFENCE_TOO_MANY_PENDING_INTENTS:
									logger.e("Too many PendingIntents to the addGeofences() call : " + e.getMessage());
									break;
								default:
									logger.e("Unknown error: " + e.toString());
									break;
							}
						}
					}
				});
			}
		} else {
			logger.d("Location permission is not granted. NorleNor SDK cannot create geofences.");
		}
	}

	private void removeGeofencesCampaigns(final List<String> geofenceRequestIdsToRemoves) {
		mGeofencingClient.removeGeofences(geofenceRequestIdsToRemoves)
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void aVoid) {

						StringBuilder res = new StringBuilder();
						res.append("The following geofences were removed with success : ").append("\n");
						res.append("-------------").append("\n");
						for (String geofence : geofenceRequestIdsToRemoves) {
							res.append("Geofence request identifier : ").append(geofence).append("\n");
						}
						res.append("-------------").append("\n");

						logger.d(res.toString());

						// The stored list is reloaded on success and the removed ids are dropped
						// from it; on failure they stay stored and are removed on a later sync.
						List<String> listOfGeofenceRequestIdsFromSharedPreferences = loadGeofenceRequestIdsFromSharedPreferences();

						for (String geofenceRequestIdsToRemove : geofenceRequestIdsToRemoves) {
							listOfGeofenceRequestIdsFromSharedPreferences.remove(geofenceRequestIdsToRemove);
						}

						saveGeofenceRequestIdsFromSharedPreferences(listOfGeofenceRequestIdsFromSharedPreferences);

					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						logger.e("Failed to remove geofences :" + e.toString());
					}
				});
	}

	/**
	 * EnterArea and ExitArea are matched case-insensitively; a null or any other name gives both
	 * transitions.
	 */
	private int getTransitionType(String geofenceRequestId) {
		String triggerEventName = mDatabase.getTriggerEventName(geofenceRequestId);
		String triggerEvent = "EnterArea";
		if (triggerEvent.equalsIgnoreCase(triggerEventName)) {
			return Geofence.GEOFENCE_TRANSITION_ENTER;
		}
		String triggerEvent2 = "ExitArea";
		if (triggerEvent2.equalsIgnoreCase(triggerEventName)) {
			return Geofence.GEOFENCE_TRANSITION_EXIT;
		}
		// Any other trigger listens to both entering and exiting
		return Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
	}

	private GeofencingRequest getGeofencingRequest(List<Geofence> geofencesToAdd) {
		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		builder.addGeofences(geofencesToAdd);
		return builder.build();
	}
}
