/*
 * Holds one circular area from a campaign's geofencing_areas list. parse reads it from JSON,
 * getGeofence turns it into a geofence registered under the area id, and getLocation gives its
 * centre as a Location. The database id is not read from the JSON and is only set through
 * setDatabaseId.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import android.location.Location;

import com.google.android.gms.location.Geofence;

import org.json.JSONObject;

/**
 * A circular area of a campaign, registered as a geofence whose request id is the area id.
 */
public class CampaignGeofencingArea {

    private long databaseId;
    private String areaId;
    private double latitude;
    private double longitude;
    private int radius;

    static CampaignGeofencingArea parse(JSONObject json) {
        CampaignGeofencingArea area = new CampaignGeofencingArea();
        // A missing "area_id" leaves areaId null rather than an empty string, and getGeofence uses
        // it as the request id.
        area.areaId = json.optString("area_id", null);
        // optDouble without a fallback gives NaN when the key is missing or not a number, and
        // optInt below gives a radius of 0.
        area.latitude = json.optDouble("latitude");
        area.longitude = json.optDouble("longitude");
        area.radius = json.optInt("radius");
        return area;
    }

    public Geofence getGeofence(int transitionTypes) {
        // The geofence never expires, so it stays until it is removed, and it fires on whatever
        // transitions the caller passes in transitionTypes.
        return new Geofence.Builder()
                .setRequestId(areaId)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transitionTypes)
                .build();
    }

    public Location getLocation() {
        // The Location has an empty provider name and carries only the centre's latitude and
        // longitude, with no accuracy or time.
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
