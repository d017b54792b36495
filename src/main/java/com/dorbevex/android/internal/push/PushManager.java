package com.dorbevex.android.internal.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.norlenor.NorleNor;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.badge.BadgeAPI;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.inbox.InboxManager;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.network.ImageDownloaderTask;
import com.dorbevex.android.internal.object.PushData;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Handles the SDK's push messages: a payload handed in by the app's messaging service (or a local
 * notification campaign) is logged, archived to the inbox, moves the badge and, unless silent or
 * not authorised, shows a notification. Its tap and dismissal come back through FaSdkReceiver.
 */
public class PushManager {

    private static final Ln logger = new Ln(PushManager.class);

    /**
     * Key of the payload, both in the messaging service's data and in the SDK's own intents.
     */
    public static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_MESSAGE_ID = "message_id";

    private static final int MAX_IMAGE_SIZE = 2 * 1024 * 1024;
    private static final long IMAGE_TIMEOUT_SECONDS = 10;

    private final Context context;
    private final NorleNor.Configuration configuration;
    private final LogManager logManager;
    private final InboxManager inboxManager;
    private final BadgeAPI badge;
    private final MessageHandler messageHandler;

    public PushManager(@NonNull Context context,
                       @NonNull NorleNor.Configuration configuration,
                       @NonNull LogManager logManager,
                       @NonNull InboxManager inboxManager,
                       @NonNull BadgeAPI badge,
                       @NonNull MessageHandler messageHandler) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.configuration = configuration;
        this.logManager = logManager;
        this.inboxManager = inboxManager;
        this.badge = badge;
        this.messageHandler = messageHandler;
    }

    /**
     * The data of a message from the app's messaging service; the SDK's payload is under
     * {@link #EXTRA_MESSAGE}.
     *
     * @return false when the message is not one of this SDK's pushes.
     */
    public boolean processPushMessage(@Nullable Map<String, String> data) {
        return data != null && processPushMessage(data.get(EXTRA_MESSAGE));
    }

    /**
     * @param payload the push payload as JSON text (aps with other.FA).
     * @return false when the payload is not one of this SDK's pushes.
     */
    public boolean processPushMessage(@Nullable String payload) {
        PushData pushData = PushData.parse(payload);
        if (pushData == null) {
            return false;
        }

        logManager.logPushMessageReceived(pushData.getIdentifier());

        FollowMessage message = pushData.createFollowMessage();
        inboxManager.save(message);

        if (pushData.hasBadgeDelta()) {
            badge.updateBy(pushData.getBadgeDelta());
        }

        if (pushData.isSilent()) {
            logger.d("Silent push " + pushData.getIdentifier() + ", nothing shown");
        } else if (!Configuration.getPushAuthorization()) {
            logger.d("Notifications are not authorised, push " + pushData.getIdentifier() + " not shown");
        } else {
            showNotification(pushData, message.getNotificationId(), payload);
        }
        return true;
    }

    /**
     * A local notification campaign's alarm: its payload is shown like a received push.
     */
    public void processLocalNotification(Intent intent) {
        processPushMessage(intent.getStringExtra(EXTRA_MESSAGE));
    }

    /**
     * The notification was tapped: logs the open, marks the message read and hands its deep link
     * and parameters to the message handler.
     */
    public void processNotificationContentAction(Intent intent) {
        PushData pushData = PushData.parse(intent.getStringExtra(EXTRA_MESSAGE));
        if (pushData == null) {
            logger.e("Notification opened without a payload");
            return;
        }
        logManager.logPushOpened(pushData.getIdentifier());
        inboxManager.markAsRead(pushData.getIdentifier());
        messageHandler.onPushMessageClicked(context, pushData.getDeepLinkUrl(), pushData.getCustomParams());
    }

    /**
     * The notification was swiped away: its inbox message keeps its read state and is not shown
     * again after a reboot.
     */
    public void markAsDismissed(Intent intent) {
        String id = intent.getStringExtra(EXTRA_MESSAGE_ID);
        FollowMessage message = id != null ? inboxManager.get(id) : null;
        if (message != null) {
            message.setIsNotificationDismissed(true);
            // save stores the message as unread, so a read one is marked read again.
            inboxManager.save(message);
            if (message.isRead()) {
                inboxManager.markAsRead(id);
            }
        }
    }

    /**
     * After a reboot: shows again the archived pushes that were neither read nor dismissed.
     */
    public void displayUnReadNotifications() {
        if (!Configuration.getPushAuthorization()) {
            return;
        }
        for (NorleNor.Message message : inboxManager.getPush()) {
            if (message.isRead() || message.isNotificationDismissed() || message.getRawData() == null) {
                continue;
            }
            String payload = message.getRawData().toString();
            PushData pushData = PushData.parse(payload);
            if (pushData != null && !pushData.isSilent()) {
                showNotification(pushData, message.getNotificationId(), payload);
            }
        }
    }

    private void showNotification(@NonNull PushData pushData, int notificationId, @NonNull String payload) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        String channelName = configuration.getNotificationChannelName(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }

        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.sym_def_app_icon;
        String title = pushData.hasATitle() ? pushData.getTitle() : Configuration.getApplicationName(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelName)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(pushData.getMessage())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(pushData.getMessage()))
                .setAutoCancel(true);

        if (!TextUtils.isEmpty(pushData.getSound())) {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }

        Bitmap image = downloadImage(pushData.getAttachment());
        if (image != null) {
            builder.setLargeIcon(image);
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(pushData.getMessage()));
        }

        Intent open = FaSdkReceiver.getBroadCastIntent(context, "com.dorbevex.android.notification.content");
        open.putExtra(EXTRA_MESSAGE, payload);
        open.putExtra(EXTRA_MESSAGE_ID, pushData.getIdentifier());
        builder.setContentIntent(PendingIntent.getBroadcast(context, notificationId, open, pendingIntentFlags()));

        Intent dismiss = FaSdkReceiver.getBroadCastIntent(context, "com.dorbevex.android.notification.dismiss");
        dismiss.putExtra(EXTRA_MESSAGE_ID, pushData.getIdentifier());
        builder.setDeleteIntent(PendingIntent.getBroadcast(context, notificationId, dismiss, pendingIntentFlags()));

        // Tag and id as FollowMessage.cancelNotification cancels them.
        notificationManager.notify(pushData.getIdentifier(), notificationId, builder.build());
    }

    private static int pendingIntentFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    @Nullable
    private Bitmap downloadImage(@Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            return new ImageDownloaderTask(url, MAX_IMAGE_SIZE).execute().get(IMAGE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.e("Push image not downloaded: " + url);
            return null;
        }
    }
}
