/*
 * Robolectric tests that store campaigns straight into the SDK's database and show them, either by
 * building a display activity from the intent the SDK would use or by handing the campaign to the
 * display queue and catching the activity or broadcast it produces. Each test then drives the
 * dialogs, web views and banners and checks what the test backend receives as logs or attributes.
 * setUp waits for the load-finished broadcast so that the session's first campaign load is over
 * before a test stores its own campaigns. store, storeTemplate and queue feed campaigns in, while
 * nextStarted, webView, click and dialogText read back what is on screen.
 */
package com.dorbevex.android.internal.activities;

import static com.dorbevex.android.internal.SdkTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorbevex.android.CustomRichCampaignBaseReceiver;
import com.dorbevex.android.FAWebView;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.R;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.SdkTestSupport;
import com.dorbevex.android.internal.campaign.CampaignManager;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.view.BannerView;
import com.dorbevex.android.view.InAppLayout;
import com.dorbevex.android.webview.AttributeWebViewLogger;
import com.dorbevex.android.webview.CurrentCampaignWebViewLogger;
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
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import standin.backend.Backend;

/**
 * Campaigns handed to the SDK's display queue (or opened by id, as the queue does),
 * shown by the in-app activities in a started SDK, their logs reaching the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppDisplayTest {

    /** The app's message handler, named in the manifest's meta-data. */
    public static class RecordingHandler implements MessageHandler {
        /**
         * Static, because setUp names this class in meta-data rather than passing an instance, and
         * the tests read these fields through the class. They are never reset, so they keep the
         * last click until the next one.
         */
        static String buttonText;
        static Map<String, String> data;

        @Override
        public void onPushMessageClicked(Context context, String url, Map<String, String> data) {
        }

        /**
         * Records the clicked button's text and its parameters, which the parameters-button check
         * in classicAndRatingDialogsAndTheirLogs compares.
         */
        @Override
        public void onInAppMessageClicked(Context context, String buttonText, Map<String, String> data) {
            RecordingHandler.buttonText = buttonText;
            RecordingHandler.data = data;
        }
    }

    /** The app's receiver of rich campaigns it displays itself. */
    static class RichReceiver extends CustomRichCampaignBaseReceiver {
        /**
         * Filled by the rich-campaign broadcast; url stays null until one arrives, and
         * richUrlCampaignShownOrBroadcast polls for that.
         */
        String title;
        String url;
        Map<String, String> params;

        @Override
        public void onRichCampaignDataReceived(Context context, String title, String url, HashMap<String, String> params) {
            this.title = title;
            this.url = url;
            this.params = params;
        }
    }

    private Backend backend;
    private Hub hub;
    private Context context;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0);
        context = RuntimeEnvironment.getApplication();
        // Set before the SDK starts, so the clicks below reach RecordingHandler.
        SdkTestSupport.metaData().putString("com.norlenor.deeplinking.handler", RecordingHandler.class.getName());
        // A one-element array, because the anonymous receiver can only capture effectively final
        // locals but still has to raise a flag the lambda below reads.
        final boolean[] loaded = {false};
        // Registered before the SDK starts so that the broadcast of the first load cannot be
        // missed.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                loaded[0] = true;
            }
        }, new IntentFilter("com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUEST_FINISHED"), Context.RECEIVER_NOT_EXPORTED);
        hub = SdkTestSupport.start(backend);
        // the app in the foreground: its session's first campaign load (none served) goes first
        Robolectric.buildActivity(Activity.class).setup();
        // until polls the condition; set-up fails if the first load never reports finishing.
        assertTrue(until(() -> loaded[0]));
        Thread.sleep(200);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Gives the campaign a window from one hour ago to one day ahead, so it is active now: with
     * now = 1000000 the dates are 996400 and 1086400. Reading it back returns the stored campaign
     * with the database id that DialogActivity.getIntent needs.
     */
    private Campaign store(String type, String id, JSONObject contents) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject json = new JSONObject().put("type", type).put("identifier", id).put("name", id)
                .put("start_date", now - 3600).put("end_date", now + 86400).put("contents", contents);
        hub.getDatabase().insertCampaign(Campaign.parse(json, hub.getMessageHandler()), hub.getInboxManager());
        return hub.getDatabase().getCampaign(id);
    }

    /** A template campaign whose archive is already unzipped. */
    private Campaign storeTemplate(String id, String sdkOptions) throws Exception {
        // Writes the page into the folder the template manager uses for this id, so the campaign
        // is ready without an archive being fetched. mkdirs must return true, so each id may be
        // used once per run.
        File folder = InAppTemplateManager.getOutFolder(id);
        assertTrue(folder.mkdirs());
        try (FileWriter writer = new FileWriter(new File(folder, "index.html"))) {
            writer.write("<html><body>" + id + "</body></html>");
        }
        return store("faiatemplate", id, new JSONObject().put("url", "http://" + backend.getDomain() + "/templates/" + id + ".zip")
                .put("sdk_options", new JSONObject(sdkOptions)));
    }

    /**
     * Hands one campaign to the worker's display queue, which then starts the matching activity or
     * sends its broadcast.
     */
    private void queue(Campaign campaign) {
        hub.getCampaignWorkerQueue().addCampaignsToDisplayQueue(Collections.singletonList(campaign));
    }

    /** The next activity the SDK starts, once its display queue got to it. */
    private Intent nextStarted() throws Exception {
        // getNextStartedActivity removes each intent it returns, so every call yields a new one,
        // and an intent taken here is gone for later assertNull checks.
        final Intent[] intent = new Intent[1];
        assertTrue(until(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        return intent[0];
    }

    /**
     * Advances the main looper's clock, running posted and delayed tasks that fall due; idle(0)
     * runs only what is due now.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static FAWebView webView(Activity activity) {
        // Walks content view, then InAppLayout, then its first child's first child; a change in
        // that nesting makes these casts fail.
        InAppLayout layout = (InAppLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (FAWebView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
    }

    private static JSONObject button(String id, String text, String action) throws Exception {
        return new JSONObject().put("identifier", id).put("text", text).put("action", action);
    }

    /**
     * Runs the tasks the click posts to the main looper before the caller asserts.
     */
    private static void click(DialogActivity activity, int id) {
        activity.dialog.findViewById(id).performClick();
        idle(0);
    }

    private static String dialogText(DialogActivity activity) {
        return ((TextView) activity.dialog.findViewById(R.id.dialog_title)).getText().toString();
    }

    @Test
    public void classicAndRatingDialogsAndTheirLogs() throws Exception {
        // Two buttons: b1 opens a URL and b2 hands parameters to the app; the dismiss text goes on
        // button3.
        Campaign classic = store("classic", "c1", new JSONObject().put("message_title", "Offer")
                .put("message_contents", "New card").put("dismiss_btn", "Later").put("buttons", new JSONArray()
                        .put(button("b1", "See", "url").put("url", "https://bank.example/offer"))
                        .put(button("b2", "Keep", "parameters").put("parameters", new JSONObject().put("screen", "cards")))));
        // The same intent builds both dialogs below, each reading campaign c1 by its database id.
        Intent intent = DialogActivity.getIntent(context, classic.getDatabaseId());

        // a URL button opens its link and leaves the dialog waiting for the result
        ActivityController<DialogActivity> urlController = Robolectric.buildActivity(DialogActivity.class, intent).setup();
        DialogActivity urlDialog = urlController.get();
        assertEquals("Offer", dialogText(urlDialog));
        assertEquals("Later", ((TextView) urlDialog.dialog.findViewById(R.id.button3)).getText().toString());
        // button1 is b1; its link is started for a result and the dialog stays open.
        click(urlDialog, R.id.button1);
        assertEquals("https://bank.example/offer", shadowOf(urlDialog).getNextStartedActivityForResult().intent.getDataString());
        assertFalse(urlDialog.isFinishing());
        // back from the link, then closed: the button's dismissal stays the only one logged
        urlController.pause().resume().pause().stop().destroy();

        // a PARAMETERS button hands its parameters to the app's message handler, and closes
        DialogActivity paramsDialog = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        // button2 is b2, whose parameters go to RecordingHandler before the dialog finishes.
        click(paramsDialog, R.id.button2);
        assertEquals("Keep", RecordingHandler.buttonText);
        assertEquals(Collections.singletonMap("screen", "cards"), RecordingHandler.data);
        assertTrue(paramsDialog.isFinishing());

        // rating: positive, then rate opens the store page; negative, then its dismiss closes
        Campaign rating = store("evaluation", "e1", new JSONObject().put("global_title", "Like us?")
                .put("global_pos", "Yes").put("global_neg", "No").put("global_dismiss", "Later")
                .put("pos_title", "Thanks").put("pos_rate", "Rate").put("pos_dismiss", "Not now")
                .put("neg_title", "Sorry").put("neg_dismiss", "Close"));
        Intent ratingIntent = DialogActivity.getIntent(context, rating.getDatabaseId());
        DialogActivity positive = Robolectric.buildActivity(DialogActivity.class, ratingIntent).setup().get();
        // On the first screen button1 is the positive answer; on the positive screen button2 is
        // the rate button, which opens the store page for this package.
        click(positive, R.id.button1);
        assertEquals("Thanks", dialogText(positive));
        click(positive, R.id.button2);
        assertEquals("market://details?id=" + context.getPackageName(),
                shadowOf(positive).getNextStartedActivityForResult().intent.getDataString());

        DialogActivity negative = Robolectric.buildActivity(DialogActivity.class, ratingIntent).setup().get();
        // button2 is the negative answer; on the negative screen button1 is its dismiss, which
        // finishes the activity.
        click(negative, R.id.button2);
        assertEquals("Sorry", dialogText(negative));
        click(negative, R.id.button1);
        assertTrue(negative.isFinishing());

        // Four dialogs were built above, and the wait expects exactly four display logs, one for
        // each dialog.
        assertTrue(until(() -> backend.logs("FALogNameInAppDisplayed").size() == 4));
        assertTrue(backend.logs("FALogNameInAppDisplayed").toString().contains("\"e1\""));
        // The details map the campaign id to the button that closed it: c1 to b1 first, then c1 to
        // b2, with nothing from the URL dialog's later close.
        JSONObject dismissed = backend.logs("FALogNameInAppDismissed").get(0).getJSONObject("details");
        assertEquals("b1", dismissed.getString("c1"));
        assertEquals("b2", backend.logs("FALogNameInAppDismissed").get(1).getJSONObject("details").getString("c1"));
    }

    @Test
    public void richUrlCampaignShownOrBroadcast() throws Exception {
        // With auto display left unset, the queue starts the RICH_CAMPAIGN_VIEW activity for r1.
        queue(store("rich", "r1", new JSONObject().put("inapp_content_url", "https://bank.example/news")
                .put("inapp_content_title", "News")));
        Intent intent = nextStarted();
        assertEquals(context.getPackageName() + ".RICH_CAMPAIGN_VIEW", intent.getAction());
        ActivityController<InAppUrlActivity> controller = Robolectric.buildActivity(InAppUrlActivity.class, intent).setup();
        assertEquals("https://bank.example/news", shadowOf(webView(controller.get())).getLastLoadedUrl());
        // Back finishes the screen; its dismissal of r1 is checked at the end.
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();

        // r2 sets auto display to false, so the SDK sends its title, URL and parameters to this
        // receiver, and assertNull below checks that no activity started.
        RichReceiver receiver = new RichReceiver();
        context.registerReceiver(receiver, new IntentFilter(context.getPackageName() + ".BROADCAST_RICH_CAMPAIGNS_ACTION"),
                Context.RECEIVER_NOT_EXPORTED);
        queue(store("rich", "r2", new JSONObject().put("inapp_content_url", "https://bank.example/rates")
                .put("inapp_content_title", "Rates").put("inapp_content_auto_display", false)
                .put("inapp_parameters", new JSONObject().put("tab", "savings"))));
        assertTrue(until(() -> receiver.url != null));
        assertEquals("Rates", receiver.title);
        assertEquals("https://bank.example/rates", receiver.url);
        assertEquals(Collections.singletonMap("tab", "savings"), receiver.params);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // a campaign that is gone: back closes the empty screen, and no dismissal is logged for it
        ActivityController<InAppUrlActivity> gone = Robolectric.buildActivity(InAppUrlActivity.class,
                new Intent(context, InAppUrlActivity.class).putExtra("com.dorbevex.internal.CAMPAIGN_ID", "gone")).setup();
        gone.get().onBackPressed();
        assertTrue(gone.get().isFinishing());
        gone.pause().stop().destroy();
        // logged after it, so once this arrives a dismissal of "gone" would have arrived too
        NorleNor.logEvent("after");
        assertTrue(until(() -> backend.logs("after").size() == 1));
        assertTrue(backend.logs("FALogNameInAppDismissed").toString().contains("\"r1\""));
        assertFalse(backend.logs("FALogNameInAppDismissed").toString().contains("\"gone\""));
    }

    @Test
    public void popupThenFullscreenTemplateAndBanner() throws Exception {
        // appear_timeout 1 with the idles below: at 500 ms a close is refused, and after 500 + 600
        // = 1100 ms the close button is visible.
        Campaign popup = storeTemplate("t1", "{\"type\":\"popup\",\"window\":{\"close_button\":{\"appear_timeout\":1}}}");
        Campaign fullscreen = storeTemplate("t2", "{\"type\":\"fullscreen\",\"window\":{}}");
        queue(popup);
        ActivityController<InAppTemplateActivity> controller = Robolectric.buildActivity(InAppTemplateActivity.class, nextStarted()).setup();
        InAppTemplateActivity first = controller.get();
        assertEquals(InAppTemplateManager.getIndexUrl("t1"), shadowOf(webView(first)).getLastLoadedUrl());

        // the fullscreen one waits while the popup is on screen
        queue(fullscreen);
        idle(500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // closing before the close button shows is refused
        first.onClose();
        idle(0);
        assertFalse(first.isFinishing());
        idle(600);
        View close = first.findViewById(R.id.button);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        idle(0);
        assertTrue(first.isFinishing());
        controller.pause().stop().destroy();

        // The popup is gone, so the waiting fullscreen campaign t2 is started now.
        controller = Robolectric.buildActivity(InAppTemplateActivity.class, nextStarted()).setup();
        assertEquals(InAppTemplateManager.getIndexUrl("t2"), shadowOf(webView(controller.get())).getLastLoadedUrl());
        controller.get().finish();
        controller.pause().stop().destroy();

        // a banner shows over the app's resumed activity and goes at its timeout
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The banner is added to the host's view tree and hidden once its 2-second timeout has
        // passed in the idle below.
        queue(storeTemplate("t3", "{\"type\":\"banner\",\"window\":{\"timeout\":2,\"position\":\"centerBottom\"}}"));
        final BannerView[] banner = new BannerView[1];
        assertTrue(until(() -> (banner[0] = findBanner((ViewGroup) host.getWindow().getDecorView())) != null));
        FAWebView bannerWeb = (FAWebView) banner[0].getChildAt(0);
        assertEquals(InAppTemplateManager.getIndexUrl("t3"), shadowOf(bannerWeb).getLastLoadedUrl());
        idle(2000);
        assertEquals(View.GONE, banner[0].getVisibility());

        // closed before its timeout: the timeout does not close it again and show the next banner
        ((ViewGroup) banner[0].getParent()).removeView(banner[0]);
        // t5 is shown and then closed by hand. t6 is only stored, never queued, so t6 still being
        // the banner campaign after the 2-second timeout shows that the timeout neither closed t5
        // again nor showed the next banner.
        queue(storeTemplate("t5", "{\"type\":\"banner\",\"window\":{\"timeout\":2}}"));
        assertTrue(until(() -> (banner[0] = findBanner((ViewGroup) host.getWindow().getDecorView())) != null));
        banner[0].onClose();
        storeTemplate("t6", "{\"type\":\"banner\",\"window\":{}}");
        idle(2000);
        assertEquals("t6", new CampaignManager(hub).getBannerCampaign().getIdentifier());
    }

    /**
     * Depth-first search in child order, returning the first BannerView found, or null if the tree
     * has none.
     */
    private static BannerView findBanner(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof BannerView) {
                return (BannerView) child;
            }
            if (child instanceof ViewGroup && findBanner((ViewGroup) child) != null) {
                return findBanner((ViewGroup) child);
            }
        }
        return null;
    }

    @Test
    public void javaScriptBridgeSetsAnAttributeAndClosesTheCampaign() throws Exception {
        // Opened directly through createIntent with the identifier, without the display queue; the
        // window object is empty.
        Campaign template = storeTemplate("t4", "{\"window\":{}}");
        InAppTemplateActivity activity = Robolectric.buildActivity(InAppTemplateActivity.class,
                InAppTemplateActivity.createIntent(context, template.getIdentifier())).setup().get();
        FAWebView web = webView(activity);

        // Robolectric keeps the JavaScript interfaces by name. setString returns true when
        // accepted, and the value then reaches the backend under this device's id.
        AttributeWebViewLogger attributes = (AttributeWebViewLogger) shadowOf(web).getJavascriptInterface("UserAttributes");
        assertTrue(attributes.setString("plan", "gold"));
        assertTrue(until(() -> backend.attributes(Configuration.getDeviceId()).has("plan")));
        assertEquals("gold", backend.attributes(Configuration.getDeviceId()).getString("plan"));

        // CurrentCampaign reports the shown campaign's identifier, and its close() finishes the
        // activity once the main looper runs.
        CurrentCampaignWebViewLogger current = (CurrentCampaignWebViewLogger) shadowOf(web).getJavascriptInterface("CurrentCampaign");
        assertNotNull(current);
        assertEquals("t4", current.getIdentifier());
        current.close();
        idle(0);
        assertTrue(activity.isFinishing());
    }
}
