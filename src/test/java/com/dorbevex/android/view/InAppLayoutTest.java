/*
 * Checks how InAppLayout turns a template campaign's sdk_options into views. The campaign parsed
 * from the options gives InAppLayout its full-screen flag and display option. The layout's first
 * child is a CardView whose size, gravity, margins and corner radius come from "window", and the
 * overlay color fills the layout's background. The close button is shown after its appear_timeout
 * or never added, and a click reaches the adapter's onClose. Entry and exit animations take their
 * duration from their delay, capped at 5 seconds. Time is moved on by idling the main looper.
 */
package com.dorbevex.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;

import com.dorbevex.android.R;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.webview.CurrentCampaignAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Display rules of the in-app layout: the card's size, place, corners and overlay from the
 * campaign's display option, the close button's delay, and the entry and exit effects.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppLayoutTest {

    private Activity activity;
    /**
     * Set by the adapter's onClose; read by the close-button test.
     */
    private boolean closed;

    /**
     * The adapter reports a template campaign "c1" and records when the layout asks to close.
     */
    private final CurrentCampaignAdapter adapter = new CurrentCampaignAdapter() {
        @Override
        public Campaign.CampaignType getCampaignInAppType() {
            return Campaign.CampaignType.IN_APP_TEMPLATE;
        }

        @Override
        public String getCampaignIdentifier() {
            return "c1";
        }

        @Override
        public void onClose() {
            closed = true;
        }
    };

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Configuration is initialised before each test, since the assertions convert dp through
        // it.
        Configuration.init(context, Configuration.getSettings(context));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static InAppTemplateCampaign template(String sdkOptions) throws Exception {
        // Only sdk_options is given; the campaign id is fixed to match the adapter's.
        return InAppTemplateCampaign.parse("c1", new JSONObject("{\"sdk_options\":" + sdkOptions + "}"));
    }

    private InAppLayout layout(InAppTemplateCampaign campaign) {
        InAppLayout layout = new InAppLayout(activity, campaign.isFullScreen(), campaign.getOption(), adapter);
        // Set as the activity's content view so the layout is attached before it is inspected.
        activity.setContentView(layout);
        return layout;
    }

    private static CardView card(InAppLayout layout) {
        // The card is expected as the layout's first child.
        return (CardView) layout.getChildAt(0);
    }

    @Test
    public void popupCardTakesSizePositionMarginsCornerAndOverlay() throws Exception {
        // Index 1 of the device dimension in dp is the screen height.
        int screenHeight = Configuration.getDeviceDimensionInDp()[1];
        // Taller than the screen: the height is cut to the screen's, and the width is that times the
        // ratio.
        InAppTemplateCampaign popup = template("{\"type\":\"popup\",\"window\":{\"ratio\":0.5,"
                + "\"size\":{\"horizontal\":100,\"vertical\":" + (screenHeight + 130) + "},"
                + "\"position\":\"bottomRight\",\"padding\":{\"top\":1,\"bottom\":2,\"left\":3,\"right\":4},"
                + "\"corner\":{\"type\":\"rounded\",\"radius\":12},"
                + "\"overlay\":{\"color\":\"#000000\",\"opacity\":\"50\"}}}");
        assertFalse(popup.isFullScreen());

        InAppLayout layout = layout(popup);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) card(layout).getLayoutParams();
        // Worked through: the vertical size is the screen height plus 130, so the height is cut to
        // the screen height and the width is that height times 0.5. The horizontal 100 does not
        // set the width in this case.
        assertEquals(Configuration.fromDp(screenHeight * 0.5), params.width);
        assertEquals(Configuration.fromDp(screenHeight), params.height);
        // bottomRight maps to BOTTOM | RIGHT gravity.
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, params.gravity);
        // The padding's left, top, right and bottom become the card's margins, each converted from
        // dp.
        assertEquals(Configuration.fromDp(3), params.leftMargin);
        assertEquals(Configuration.fromDp(1), params.topMargin);
        assertEquals(Configuration.fromDp(4), params.rightMargin);
        assertEquals(Configuration.fromDp(2), params.bottomMargin);
        // The radius is applied as given, with no dp conversion.
        assertEquals(12f, card(layout).getRadius(), 0f);
        // Opacity "50" of black gives alpha 0x80, so the background color is 0x80000000.
        assertEquals(0x80000000, ((ColorDrawable) layout.getBackground()).getColor());

        // Full screen type, or no size at all: the card fills the window.
        for (String options : new String[]{"{\"type\":\"fullscreen\",\"window\":{}}", "{\"window\":{\"position\":\"topLeft\"}}"}) {
            InAppTemplateCampaign fullScreen = template(options);
            assertTrue(fullScreen.isFullScreen());
            ViewGroup.LayoutParams full = card(layout(fullScreen)).getLayoutParams();
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, full.width);
            assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, full.height);
        }
    }

    @Test
    public void closeButtonAppearsAfterItsDelayOrNever() throws Exception {
        // The button is due 2 seconds after the layout is built.
        InAppLayout layout = layout(template("{\"window\":{\"close_button\":{\"appear_timeout\":2}}}"));
        View close = layout.findViewById(R.id.button);
        assertFalse(layout.isCloseButtonVisible());

        // At 1.9 s it is still hidden; after 200 ms more it shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(layout.isCloseButtonVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(layout.isCloseButtonVisible());

        // Clicking the button goes to the adapter's onClose.
        close.performClick();
        assertTrue(closed);

        // " Never " still matches with its spaces and capital letter: the button is not added at
        // all, even after 10 s.
        InAppLayout never = layout(template("{\"window\":{\"close_button\":{\"appear_timeout\":\" Never \"}}}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(never.findViewById(R.id.button));
        assertFalse(never.isCloseButtonVisible());
    }

    @Test
    public void effectsFollowTheirDelayCappedAtFiveSeconds() throws Exception {
        // With no animation block, no entry animation is set, and applyExitEffect returns false
        // with a null listener.
        InAppLayout none = layout(template("{\"window\":{}}"));
        none.applyEntryEffect(activity);
        assertNull(card(none).getAnimation());
        assertFalse(none.applyExitEffect(activity, null));

        // Entry delay 0.5 s becomes a 500 ms translate for "fromright". Exit delay 9 s is capped
        // at 5000 ms.
        InAppLayout animated = layout(template("{\"window\":{},\"animation\":{"
                + "\"entry\":{\"delay\":0.5,\"effect\":\"fromright\"},\"exit\":{\"delay\":9,\"effect\":\"fadeout\"}}}"));
        animated.applyEntryEffect(activity);
        Animation entry = card(animated).getAnimation();
        assertTrue(entry instanceof TranslateAnimation);
        assertEquals(500, entry.getDuration());

        final boolean[] ended = {false};
        assertTrue(animated.applyExitEffect(activity, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ended[0] = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        }));
        assertEquals(5000, card(animated).getAnimation().getDuration());
        // Six seconds covers the capped 5 s exit, so the listener's onAnimationEnd has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(ended[0]);
    }
}
