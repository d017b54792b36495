/*
 * A WebView that shows campaign HTML and connects it to native code. Every constructor goes
 * through setFaWebViewProperties, which enables JavaScript, registers the logger objects as JS
 * interfaces, and installs a chrome client and a page client. The page client re-runs
 * loadScriptVariable at each page start and finish, so the injected script can attach those
 * interfaces under the NorleNor object and publish the safe-area insets. Only the event-listener
 * constructor records those insets, and only on API 28 and above. Navigations are filtered by
 * treatAction, and URLs that leave the page are handed to openUrlInNewActivity as ACTION_VIEW
 * intents.
 */
package com.dorbevex.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.webview.AttributeWebViewLogger;
import com.dorbevex.android.webview.CurrentCampaignAdapter;
import com.dorbevex.android.webview.CurrentCampaignWebViewLogger;
import com.dorbevex.android.webview.FaWebViewLogger;
import com.dorbevex.android.webview.InAppWebViewLogger;
import com.dorbevex.android.webview.PushWebViewLogger;

public class FAWebView extends WebView {

    private static final Ln logger = new Ln(FAWebView.class);

    /**
     * Set only when a campaign adapter or test logger is supplied; treatAction reads it to decide
     * whether an in-app template must send every link to a new activity.
     */
    @Nullable
    private CurrentCampaignWebViewLogger mCurrentCampaignViewLogger;

    /**
     * Display-cutout safe insets in pixels, copied into the NorleNor.View.safeAreaInsets script
     * object; they stay 0 unless the insets listener below has seen a cutout.
     */
    private int mSafeAreaTop;
    private int mSafeAreaBottom;
    private int mSafeAreaLeft;
    private int mSafeAreaRight;

    public FAWebView(Context context) {
        super(context);
        setFaWebViewProperties(new FaWebViewLogger(),
            new InAppWebViewLogger(),
            new PushWebViewLogger(),
            new AttributeWebViewLogger(),
            null);
    }

    public FAWebView(Context context, @Nullable CurrentCampaignAdapter eventListener) {
        super(context);
        // With a null adapter no current-campaign logger exists, so the CurrentCampaign interface
        // is not exposed and treatAction falls back to the non-http rule.
        if (eventListener != null) {
            mCurrentCampaignViewLogger = new CurrentCampaignWebViewLogger(eventListener);
        }
        setFaWebViewProperties(new FaWebViewLogger(),
            new InAppWebViewLogger(),
            new PushWebViewLogger(),
            new AttributeWebViewLogger(),
            mCurrentCampaignViewLogger);
        // DisplayCutout exists from API 28; on older devices the insets remain 0.
        if (Build.VERSION.SDK_INT >= 28) {
            setOnApplyWindowInsetsListener(new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // With no cutout the previous values are kept rather than reset.
                    if (insets.getDisplayCutout() != null) {
                        mSafeAreaTop = insets.getDisplayCutout().getSafeInsetTop();
                        mSafeAreaBottom = insets.getDisplayCutout().getSafeInsetBottom();
                        mSafeAreaLeft = insets.getDisplayCutout().getSafeInsetLeft();
                        mSafeAreaRight = insets.getDisplayCutout().getSafeInsetRight();
                    }
                    // Delegating to the default handling keeps normal inset dispatch for the view;
                    // the listener only records values.
                    return FAWebView.super.onApplyWindowInsets(insets);
                }
            });
        }
    }

    /**
     * Lets tests inject each logger; unlike the campaign-adapter constructor it installs no insets
     * listener.
     */
    @VisibleForTesting
    FAWebView(Context context,
        @NonNull FaWebViewLogger faWebViewLogger,
        @NonNull InAppWebViewLogger inAppWebViewLogger,
        @NonNull PushWebViewLogger pushWebViewLogger,
        @NonNull AttributeWebViewLogger attributeWebViewLogger,
        @Nullable CurrentCampaignWebViewLogger currentCampaignViewLogger) {
        super(context);
        mCurrentCampaignViewLogger = currentCampaignViewLogger;
        setFaWebViewProperties(faWebViewLogger,
            inAppWebViewLogger,
            pushWebViewLogger,
            attributeWebViewLogger,
            currentCampaignViewLogger);
    }

    /**
     * Layout-inflation constructor with no campaign logger and no insets listener, so the
     * safe-area insets stay 0.
     */
    public FAWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFaWebViewProperties(new FaWebViewLogger(),
            new InAppWebViewLogger(),
            new PushWebViewLogger(),
            new AttributeWebViewLogger(),
            null);
    }

    public FAWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFaWebViewProperties(new FaWebViewLogger(),
            new InAppWebViewLogger(),
            new PushWebViewLogger(),
            new AttributeWebViewLogger(),
            null);
    }

    @SuppressLint({ "AddJavascriptInterface", "SetJavaScriptEnabled" })
    private void setFaWebViewProperties(FaWebViewLogger faWebViewLogger,
        InAppWebViewLogger inAppWebViewLogger,
        PushWebViewLogger pushWebViewLogger,
        AttributeWebViewLogger attributeWebViewLogger,
        @Nullable CurrentCampaignWebViewLogger currentCampaignViewLogger) {
        // Needed for the campaign page scripts and for evaluateJavascript in loadScriptVariable.
        getSettings().setJavaScriptEnabled(true);

        // Setting the scale to fit the page properly.
        getSettings().setLoadWithOverviewMode(true);
        // Together with overview mode, pages are laid out at their viewport width and zoomed out
        // to fit the view.
        getSettings().setUseWideViewPort(true);

        // Allow file access.
        getSettings().setAllowFileAccess(true);

        // Makes the WebView call onCreateWindow below for window.open and target=_blank links
        // instead of loading them in place.
        getSettings().setSupportMultipleWindows(true);

        // Specific to exposing objects in the page:
        // JS interfaces are only exposed from API level 17, unless the campaign is an in-app template.
        if (Build.VERSION.SDK_INT < 17
            && (currentCampaignViewLogger == null
            || !currentCampaignViewLogger.getCampaignType()
            .equals(Campaign.CampaignType.IN_APP_TEMPLATE))) {
            // Below API 17, without a template campaign, nothing is registered, so the injected
            // script finds no InApp, Push, CurrentCampaign or UserAttributes objects.
            logger.w(
                "NorleNor JS interface is disabled for Android API level < 17 to avoid security vulnerability. "
                    +
                    "See https://developer.android.com/reference/android/webkit/WebView.html#addJavascriptInterface(java.lang.Object,%20java.lang.String)");
        } else {
            // The FaWebViewLogger class is bound under two names, NorleNor here and FADorbeVex
            // below, each with its own instance.
            addJavascriptInterface(faWebViewLogger, "NorleNor");
            addJavascriptInterface(inAppWebViewLogger, "InApp");
            addJavascriptInterface(pushWebViewLogger, "Push");
            addJavascriptInterface(attributeWebViewLogger, "UserAttributes");
            // A second FaWebViewLogger instance is also exposed as FADorbeVex
            addJavascriptInterface(new FaWebViewLogger(), "FADorbeVex");
            // CurrentCampaign is the only interface tied to a specific campaign; without it
            // treatAction applies the generic non-http rule.
            if (currentCampaignViewLogger != null) {
                addJavascriptInterface(currentCampaignViewLogger, "CurrentCampaign");

                if (Build.VERSION.SDK_INT >= 17 && currentCampaignViewLogger.getCampaignType()
                    .equals(Campaign.CampaignType.IN_APP_TEMPLATE)) {
                    // Lets template audio and video start without a tap.
                    getSettings().setMediaPlaybackRequiresUserGesture(false);
                }
            }
        }

        // Forwards javascript console messages to the DorbeVex logs
        setWebChromeClient(new WebChromeClient() {

            // A separate WebView is handed back as the new window; its first navigation is
            // diverted to openUrlInNewActivity and marked handled, so popup content does not load
            // inside the app and the URL opens in an external activity.
            @Override
            public boolean onCreateWindow(WebView view,
                boolean isDialog,
                boolean isUserGesture,
                Message resultMsg) {
                //treat action
                WebView newWindow = new WebView(view.getContext());
                newWindow.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView target, String url) {
                        FAWebView.openUrlInNewActivity(target.getContext(), url);
                        return true;
                    }
                });
                // The platform passes a WebViewTransport in resultMsg.obj; setting the new view
                // and sending the message completes window creation, and returning true reports
                // that a window was provided.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWindow);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String logMessage = "(" +
                    consoleMessage.sourceId() +
                    ":" +
                    consoleMessage.lineNumber() +
                    ") " +
                    consoleMessage.message();
                // Each console level goes to a logger call of its own; returning true marks the
                // message as handled so the WebView does not print it itself.
                switch (consoleMessage.messageLevel()) {
                    case DEBUG:
                        logger.d(logMessage);
                        break;
                    case ERROR:
                        logger.e(logMessage);
                        break;
                    case LOG:
                        logger.b(logMessage);
                        break;
                    case TIP:
                        logger.i(logMessage);
                        break;
                    case WARNING:
                        logger.w(logMessage);
                        break;
                }
                return true;
            }
        });

        // Variables must be reloaded each time
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // JavaScript state does not survive a navigation, so the bridge is injected at
                // both start and finish; the second run also picks up any inset values recorded
                // since.
                loadScriptVariable();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadScriptVariable();
            }

            /**
             * Opens the url outside the web view when it is not a page to load.
             *
             * @param view the webview
             * @param url the url to be treated
             * @return true if the url has been handled so that WebView will not
             * handle loading the url itself
             */
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // Uses the FAWebView's context rather than the view argument's, because
                // openUrlInNewActivity needs an Activity; returning false lets the WebView load
                // the URL itself.
                return treatAction(getContext(), url);
            }

            @TargetApi(21)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // API 21 overload that converts the request URL to a string and applies the same
                // rule.
                return treatAction(getContext(), request.getUrl().toString());
            }
        });
    }

    private void loadScriptVariable() {
        // evaluateJavascript exists from API 19; below that nothing is injected.
        if (Build.VERSION.SDK_INT >= 19) {
            String snippet = "";
            // Each typeof guard copies a separately registered interface onto NorleNor only if it
            // was exposed, so a missing CurrentCampaign leaves NorleNor.CurrentCampaign undefined
            // instead of throwing.
            snippet += "if(typeof(InApp) !== 'undefined') {";
            snippet += "  NorleNor.InApp = InApp;";
            snippet += "};";

            snippet += "if(typeof(Push) !== 'undefined') {";
            snippet += "  NorleNor.Push = Push;";
            snippet += "};";

            snippet += "if(typeof(CurrentCampaign) !== 'undefined') {";
            snippet += "  NorleNor.CurrentCampaign = CurrentCampaign;";
            snippet += "};";

            snippet += "if(typeof(UserAttributes) !== 'undefined') {";
            snippet += "  NorleNor.UserAttributes = UserAttributes;";
            snippet += "};";

            // Named gender codes 0 to 3 made available to page scripts.
            snippet += "NorleNor.Gender = { REMOVE:0, MALE:1, FEMALE:2, OTHER:3 };";

            // The wrapper converts a Date to value.getTime(), epoch milliseconds, before calling
            // the native __setDateOfBirth; any other value, including null, clears date_of_birth.
            snippet += "NorleNor.UserAttributes.setDateOfBirth = function(value){";
            snippet += "  if(Object.prototype.toString.call(value) === '[object Date]'){";
            snippet += "    NorleNor.UserAttributes.__setDateOfBirth(value.getTime());";
            snippet += "  } else {";
            snippet += "    NorleNor.UserAttributes.clear('date_of_birth');";
            snippet += "  }";
            snippet += "};";

            // Same conversion for any key: setDateTime('k', new Date(0)) calls __setDateTime('k',
            // 0), while setDateTime('k', 'x') calls clear('k').
            snippet += "NorleNor.UserAttributes.setDateTime = function(key,value){";
            snippet += "  if(Object.prototype.toString.call(value) === '[object Date]'){";
            snippet += "      NorleNor.UserAttributes.__setDateTime(key,value.getTime());";
            snippet += "  } else {";
            snippet += "       NorleNor.UserAttributes.clear(key);";
            snippet += "  }";
            snippet += "};";

            // Date-only variant routed to __setDate with the same clear fallback.
            snippet += "NorleNor.UserAttributes.setDate = function(key,value){";
            snippet += "  if(Object.prototype.toString.call(value) === '[object Date]'){";
            snippet += "    NorleNor.UserAttributes.__setDate(key,value.getTime());";
            snippet += "  } else {";
            snippet += "    NorleNor.UserAttributes.clear(key);";
            snippet += "  }";
            snippet += "};";

            // Inset values are concatenated as they are when the script runs; for example a 96 px
            // top cutout yields top : 96, and before the listener fires all four are 0.
            snippet += "NorleNor.View = {";
            snippet += "    safeAreaInsets: {";
            snippet += "       top : " + mSafeAreaTop + ",";
            snippet += "        bottom : " + mSafeAreaBottom + ",";
            snippet += "        left : " + mSafeAreaLeft + ",";
            snippet += "        right :" + mSafeAreaRight + ",";
            snippet += "    }";
            snippet += "};";

            evaluateJavascript(snippet, null);
        }
    }

    /**
     * Opens the url in a new activity if it is an action not related to the webpage (i.e. in app template
     * or other url scheme than http).
     *
     * @param context the context
     * @param url the url to be treated
     * @return true if the url has been handled so that WebView will not
     * handle loading the url itself
     */
    @VisibleForTesting
    boolean treatAction(Context context, String url) {

        // Defaults to false so that an http URL in a non-template campaign is loaded by the
        // WebView itself.
        boolean res = false;
        if (mCurrentCampaignViewLogger != null
            && mCurrentCampaignViewLogger.getCampaignType()
            .equals(Campaign.CampaignType.IN_APP_TEMPLATE)) {
            // in app templates always open the targeted url in a new activity
            res = openUrlInNewActivity(context, url);
        } else if (url.startsWith("http") == false) {
            res = openUrlInNewActivity(context, url);
        }
        // A false result from a failed open also hands the URL back to the WebView to load.
        return res;
    }

    /**
     * Loads the passed url in a new activity.
     *
     * @param context the context of the current activity.
     * @param url the url to be opened
     * @return true if url is correctly managed and the associated activity do exist
     */
    public static boolean openUrlInNewActivity(Context context, String url) {

        // Stays null on success; a non-Activity context or a caught exception sets it so the
        // attempt is logged.
        String errorReason = null;
        try {
            Intent launchAppIntent = new Intent();
            launchAppIntent.setData(Uri.parse(url));
            launchAppIntent.setAction(Intent.ACTION_VIEW);
            // startActivityForResult is an Activity method, so other contexts are rejected rather
            // than started; request code 100 is passed with the intent.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(launchAppIntent, 100);
            } else {
                errorReason = "context must be an Activity";
            }
        } catch (Exception e) {
            // Catches, for example, the ActivityNotFoundException thrown when no app handles the
            // URI scheme.
            errorReason = e.getMessage();
        }

        if (errorReason != null) {
            logger.e("Unable to open url " + url + " : " + errorReason);
            return false;
        }
        return true;
    }

    /**
     * Open the play store page for the current application on the current device.
     *
     * @param context the context of the current activity.
     * @return true if no error occured, false otherwise.
     */
    public static boolean openAppPageInPlayStore(Context context) {
        // Tries the market: scheme first, handled by an installed store app, and falls back to the
        // store's https page if that fails.
        String appPackageName = context.getPackageName();
        boolean result = openUrlInNewActivity(context, "market://details?id=" + appPackageName);
        if (!result) {
            result = openUrlInNewActivity(context,
                "https://play.google.com/store/apps/details?id=" +
                    appPackageName);
        }
        return result;
    }
}
