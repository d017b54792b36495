package com.dorbevex.android.internal.campaign;

import android.location.Location;

import androidx.annotation.NonNull;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.logger.Log;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;

import java.util.ArrayList;
import java.util.List;

/**
 * Object that deals with the campaigns trigger system.
 */
public class CampaignTriggerManager {

    private static final Ln logger = new Ln(CampaignTriggerManager.class);
    /**
     * In-memory cache of current campaigns. Only synchronized methods touch it, directly or
     * through the private helpers they call.
     */
    private final List<Campaign> campaigns = new ArrayList<>();
    private final Database database;
    /**
     * Read at construction and on each retrieveAppLaunchCount call only. Trigger checks use this
     * snapshot until it is refreshed.
     */
    private int mAppLaunchCount;

    public CampaignTriggerManager(@NonNull Database database) {

        this.database = database;
        retrieveAppLaunchCount();
    }

    public void retrieveAppLaunchCount() {
        mAppLaunchCount = Configuration.getAppLaunchCount();
    }

    /**
     * Load all the current campaigns.
     * Those campaigns are used as a cache for the trigger system.
     */
    public synchronized void loadCampaigns() {
        // Replaces the whole cache, so campaigns no longer current in the database drop out of
        // trigger processing.
        final List<Campaign> actualCampaigns = database.getCurrentCampaigns(true);

        if (!campaigns.isEmpty()) {
            campaigns.clear();
        }
        campaigns.addAll(actualCampaigns);
    }

    public synchronized List<CampaignGeofencingArea> getAllGeofencingAreas() {
        final List<CampaignGeofencingArea> geofenceAreas = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            geofenceAreas.addAll(campaign.getAllGeofences());
        }
        return geofenceAreas;
    }

    /**
     * Get the campaigns that are triggered
     *
     * @return the list of triggered campaigns
     */
    public synchronized List<Campaign> processTriggeredCampaigns(Location location, Log log, @NonNull LogManager logManager) {

        logger.d("processTriggeredCampaigns() : Log : " + log.getName() + " / App launch count : " + mAppLaunchCount);
        List<Campaign> triggeredCampaigns = new ArrayList<>();
        for (Campaign campaign : campaigns) {

            // Captured before evaluation so that the checks below see the state from before this
            // log.
            boolean wasTriggered = campaign.isTriggered();

            boolean shouldTrig;
            // if the campaign is every time we re-evaluate the trigger system
            if (!wasTriggered || campaign.isEveryTime()) {
                shouldTrig = campaign.shouldTrigger(location, log, mAppLaunchCount);
                if (shouldTrig) {
                    // Trigger-reached is logged on the first trigger, or when a canceled campaign
                    // triggers again. A repeat trigger of an active every-time campaign is not
                    // logged again.
                    if (!wasTriggered || campaign.isCanceled()) {
                        logManager.logTriggerReached(campaign.getIdentifier());
                    }

                    // Every triggering evaluation persists the campaign and returns it, including
                    // repeat triggers of every-time campaigns.
                    campaign.setTriggered(true);
                    database.updateCampaign(campaign);
                    triggeredCampaigns.add(campaign);
                }
            }
        }
        return triggeredCampaigns;
    }

    /**
     * Get the canceled campaign
     *
     * @return List of canceled campaign (unless event)
     */
    public synchronized List<Campaign> processCanceledCampaigns(@NonNull LogManager logManager) {

        List<Campaign> canceledCampaigns = new ArrayList<>();
        boolean shouldCancel;
        for (Campaign campaign : campaigns) {
            // Only triggered, not-yet-canceled campaigns are checked. While a campaign stays
            // canceled it is not canceled or logged again.
            if (campaign.isTriggered() && !campaign.isCanceled()) {
                shouldCancel = campaign.shouldCancel();
                if (shouldCancel) {
                    campaign.setCanceled(true);
                    database.updateCampaign(campaign);
                    canceledCampaigns.add(campaign);
                    logManager.logUnlessConditionsReached(campaign.getIdentifier());
                }
            }
        }
        return canceledCampaigns;
    }

    /**
     * Increment the counter of all the trigger event that have been checked
     *
     * @param log The log to check
     */
    public synchronized void incrementEventCountForLog(@NonNull Log log, Location location) {

        // Gathers configurations from every cached campaign, whether or not it has triggered.
        List<CampaignTriggerEventConf> eventConfs = getCampaignTriggerEventConfList();
        for (CampaignTriggerEventConf eventConf : eventConfs) {
            incrementEventCountForLogIfNecessary(log, eventConf, location);
        }
    }

    /**
     * Set to true for all unless event that have been triggered
     *
     * @param log The log
     */
    public synchronized void trigUnlessEventForLog(@NonNull Log log, Location location) {

        // Only triggered campaigns contribute unless events, so matching logs seen before a
        // campaign triggers are not recorded.
        List<CampaignTriggerEvent> unlessEvents = getCampaignTriggerUnlessEventList();
        for (CampaignTriggerEvent unlessEvent : unlessEvents) {
            trigUnlessEventForLogIfNecessary(log, unlessEvent, location);
        }
    }

    /**
     * @return get all the trigger event conf
     */
    private List<CampaignTriggerEventConf> getCampaignTriggerEventConfList() {

        List<CampaignTriggerEventConf> confEvents = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            List<CampaignTriggerEventConf> conf = campaign.getAllTriggerEventConfs();
            if (conf != null) {
                confEvents.addAll(conf);
            }
        }
        return confEvents;
    }

    /**
     * Get all the unless event
     *
     * @return List of campaign unless event
     */
    private List<CampaignTriggerEvent> getCampaignTriggerUnlessEventList() {

        List<CampaignTriggerEvent> unlessEvents = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            if (campaign.isTriggered()) {
                List<CampaignTriggerEvent> confEvents = campaign.getAllUnlessEvents();
                if (confEvents != null) {
                    unlessEvents.addAll(confEvents);
                }
            }
        }
        return unlessEvents;
    }

    /**
     * Increment the count if the log is triggering the event
     *
     * @param log The log to check
     */
    private void incrementEventCountForLogIfNecessary(Log log, CampaignTriggerEventConf eventConf, Location location) {

        CampaignTriggerEvent event = eventConf.getEvent();
        if (event != null && event.isTriggeredByLog(log, location)) {
            // Each matching log adds exactly one and persists at once, so counts survive a reload
            // of the cache.
            eventConf.setCount(eventConf.getCount() + 1);
            database.updateCampaignEventConf(eventConf);
        }
    }

    /**
     * Set true the trig_unless flag in the unless event if the log checking is condition
     *
     * @param log The log checking
     */
    private void trigUnlessEventForLogIfNecessary(Log log, CampaignTriggerEvent unlessEvent, Location location) {

        // Null entries in the list are skipped.
        if (unlessEvent != null && unlessEvent.isTriggeredByLog(log, location)) {
            unlessEvent.setUnlessEventTriggered(true);
            database.updateCampaignEvent(unlessEvent);
        }
    }
}
