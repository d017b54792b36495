package com.dorbevex.android.internal.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Map;

/**
 * Used when the manifest names no message handler: a tapped push opens its deep link, or the app
 * when it has none or nothing can open the link. In-app parameter buttons do nothing.
 */
public class DefaultMessageHandler implements MessageHandler {

    private static final Ln logger = new Ln(DefaultMessageHandler.class);

    @Override
    public void onPushMessageClicked(Context context, String url, Map<String, String> data) {
        if (!TextUtils.isEmpty(url)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            } catch (Exception e) {
                logger.e("No activity opens the deep link " + url);
            }
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }

    @Override
    public void onInAppMessageClicked(Context context, String buttonText, Map<String, String> data) {
        logger.d("In-app button " + buttonText + " clicked with " + data);
    }
}
