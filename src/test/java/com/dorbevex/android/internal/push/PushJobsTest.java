/*
 * Drives pushes through NorleNor.processPushMessage and checks what the user and the backend see.
 * Each push is a map whose "message" value is the payload JSON. Notifications are read from
 * Robolectric's notification shadow by tag and id. Pending intents and broadcasts only take effect
 * after the main looper is idled. Further tests cover how pushes sit beside in-app messages in the
 * inbox, how the badge reaches a launcher through ShortcutBadger's broadcast, and what a push
 * still does when notifications are opted out.
 */
package com.dorbevex.android.internal.push;

import static com.dorbevex.android.internal.SdkTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;

import com.dorbevex.android.internal.SdkTestSupport;
import com.norlenor.NorleNor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;
import standin.backend.Backend;

/** Pushes handed in by the app's messaging service, the inbox and the badge. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Fresh for each test and stopped in tearDown.
     */
    private Backend backend;
    private Application app;
    /**
     * Records every notification the SDK posts, so the tests can count and inspect them.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0);
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Every test here runs with the push meta-data flag on, set before the test calls
        // SdkTestSupport.start.
        SdkTestSupport.metaData().putBoolean("com.norlenor.message.push.enable", true);
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
        // Runs after every test, including those that never touch the badge, so a later test's
        // launcher check starts from nothing.
        forgetBadger();
    }

    /** The messaging service's data: the SDK's payload under "message". */
    private static Map<String, String> push(String id, String title, String body, String fa) {
        // The fa text is spliced in right after the "i" value, so it must be empty or begin with a
        // comma. Title and body go in without escaping, so they must not contain quotes.
        return Collections.singletonMap("message", "{\"aps\":{\"title\":\"" + title + "\",\"alert\":\"" + body
                + "\",\"other\":{\"FA\":{\"i\":\"" + id + "\"" + fa + "}}}}");
    }

    private Notification shown(String id) {
        // The test expects each notification to be posted with the push id as its tag and the id's
        // hashCode as its notification id.
        return notifications.getNotification(id, id.hashCode());
    }

    private static void idle() {
        // Runs the work queued on the main looper, so sent pending intents and broadcasts are
        // handled before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushShownOpenedDismissedAndShownAgainAfterBoot() throws Exception {
        SdkTestSupport.start(backend);
        Robolectric.buildActivity(Activity.class).setup();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG, small enough to serve as the attachment.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // the backend serves the picture as it serves template files
        String image = backend.addTemplate("picture", png.toByteArray());

        // Each push has its own role: p1 carries a deep link and an image, p2 has no title, p3 is
        // left alone for the reboot check, and p4 is silent through fa_silence. A map without
        // "message" is not taken as a push and returns false.
        assertTrue(NorleNor.processPushMessage(push("p1", "Offer", "Open me", ",\"dlu\":\"bank://offers\",\"attachment\":\"" + image + "\"")));
        assertTrue(NorleNor.processPushMessage(push("p2", "", "Swipe me", "")));
        assertTrue(NorleNor.processPushMessage(push("p3", "Later", "Keep me", "")));
        assertTrue(NorleNor.processPushMessage(push("p4", "", "", ",\"c\":[{\"k\":\"fa_silence\",\"v\":\"true\"}]")));
        assertFalse(NorleNor.processPushMessage(Collections.singletonMap("other", "x")));

        // Four pushes are accepted but only three are shown, because the silent p4 is not posted.
        assertEquals(3, notifications.size());
        assertNull(shown("p4"));
        assertEquals("Offer", shown("p1").extras.getString(Notification.EXTRA_TITLE));
        // The picture extra shows that the attachment image reached the notification.
        assertNotNull(shown("p1").extras.get(Notification.EXTRA_PICTURE));

        // Opening p1 and swiping away p2 are done by firing the intents the SDK attached to their
        // notifications.
        shown("p1").contentIntent.send();
        shown("p2").deleteIntent.send();
        idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        // Opening p1 starts a VIEW activity on its dlu, and the inbox then marks p1 read and p2
        // dismissed.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("bank://offers", view.getDataString());
        assertTrue(NorleNor.getMessage("p1").isRead());
        assertTrue(NorleNor.getMessage("p2").isNotificationDismissed());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // After the tray is cleared, the boot broadcast reposts only p3: p1 was opened, p2
        // dismissed and p4 is silent.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(1, notifications.size());
        assertEquals("Keep me", shown("p3").extras.getString(Notification.EXTRA_TEXT));

        // "Received" is logged for all four pushes, the silent one included, while "opened" is
        // logged once, with the push id as details.
        assertTrue(until(() -> backend.logs("FALogNamePushMessageReceived").size() == 4
                && backend.logs("FALogNameApplicationOpenedFromPushMessage").size() == 1));
        assertEquals("p1", backend.logs("FALogNameApplicationOpenedFromPushMessage").get(0).get("details"));
    }

    @Test
    public void inboxListsPushAndInAppMessagesMarksAndDeletes() throws Exception {
        // The in-app flag lets in-app campaigns into the inbox. The campaign runs from an hour ago
        // to an hour ahead, so it is live now.
        SdkTestSupport.metaData().putBoolean("com.norlenor.message.inapp.enable", true);
        long now = System.currentTimeMillis() / 1000;
        backend.setCampaigns(Collections.singletonList(new JSONObject()
                .put("identifier", "ia1").put("name", "Welcome").put("type", "classic")
                .put("start_date", now - 3600).put("end_date", now + 3600)
                .put("contents", new JSONObject().put("message_title", "Hi").put("message_contents", "Welcome")
                        .put("dismiss_btn", "OK").put("buttons", new JSONArray()))));
        SdkTestSupport.start(backend);
        Robolectric.buildActivity(Activity.class).setup();
        NorleNor.processPushMessage(push("p1", "Offer", "Open me", ""));

        // Polled, because the campaign reaches the inbox only after the SDK has fetched it in the
        // background.
        assertTrue(until(() -> NorleNor.getInAppMessages().size() == 1));
        assertEquals("ia1", NorleNor.getInAppMessages().get(0).getCampaignId());
        assertEquals("Open me", NorleNor.getPushMessages().get(0).getBody());
        assertFalse(NorleNor.getMessage("ia1").isRead());

        // markAsRead takes several ids at once and accepts both push and in-app ids.
        NorleNor.markAsRead("p1", "ia1");
        assertTrue(NorleNor.getMessage("p1").isRead() && NorleNor.getMessage("ia1").isRead());
        NorleNor.markAsUnread("ia1");
        assertFalse(NorleNor.getMessage("ia1").isRead());
        // Deleting p1 removes only the push; the in-app message stays.
        NorleNor.deleteMessages("p1");
        assertTrue(NorleNor.getPushMessages().isEmpty());
        assertNull(NorleNor.getMessage("p1"));
        assertEquals(1, NorleNor.getInAppMessages().size());
    }

    /** A launcher ShortcutBadger knows (it sends the count by broadcast) as home. */
    private void launcherWithBadges() throws Exception {
        // Declares the app's main activity as its launcher entry, then a home activity that also
        // resolves ShortcutBadger's badge-count broadcast action.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName(app, "com.example.bankingapp.MainActivity");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "fr.neamar.kiss";
        home.activityInfo.name = "fr.neamar.kiss.MainActivity";
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        packages.addResolveInfoForIntent(new Intent("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"), home);
        // Reset after the package manager is set up, so ShortcutBadger detects this launcher
        // rather than reusing an earlier test's result.
        forgetBadger();
    }

    /** ShortcutBadger keeps its launcher check in statics that outlive a test. */
    private static void forgetBadger() throws Exception {
        for (String field : new String[]{"sIsBadgeCounterSupported", "sShortcutBadger", "sComponentName"}) {
            Field f = ShortcutBadger.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private int lastBadgeBroadcast() {
        // Stays -1 if no broadcast carried a badge_count; otherwise the last broadcast's count
        // wins.
        int count = -1;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.hasExtra("badge_count")) {
                count = intent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    @Test
    public void badgeIsSetMovedByDeltasAndRead() throws Exception {
        launcherWithBadges();
        SdkTestSupport.start(backend);

        // Worked through: set to 3, then -1 gives 2, then the push's badge_delta of 2 gives 4, and
        // the launcher is sent 4.
        NorleNor.setBadge(3);
        NorleNor.updateBadgeBy(-1);
        NorleNor.processPushMessage(push("p1", "", "Two more", ",\"badge_delta\":2"));
        assertEquals(Integer.valueOf(4), NorleNor.getBadge());
        assertEquals(4, lastBadgeBroadcast());
        // A negative value is stored as 0, and 0 is broadcast.
        NorleNor.setBadge(-3);
        assertEquals(Integer.valueOf(0), NorleNor.getBadge());
        assertEquals(0, lastBadgeBroadcast());
    }

    @Test
    public void withNotificationsOptedOutAPushIsLoggedArchivedAndCountedButNotShown() throws Exception {
        SdkTestSupport.start(backend);
        NorleNor.setOptInNotifications(false);

        // The push is still accepted and archived, and its badge_delta still counts, but no
        // notification is posted.
        assertTrue(NorleNor.processPushMessage(push("p1", "Offer", "Hidden", ",\"badge_delta\":1")));
        assertEquals(0, notifications.size());
        assertEquals("Hidden", NorleNor.getMessage("p1").getBody());
        assertEquals(Integer.valueOf(1), NorleNor.getBadge());

        // A reboot does not post it either.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(0, notifications.size());
    }
}
