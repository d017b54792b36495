package com.dorbevex.android.internal.inbox;

import androidx.annotation.NonNull;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.storage.Database;

import java.util.List;

/**
 * The two archive flags are fixed at construction and decide which messages save stores and under
 * which filter.
 */
public class InboxManager {

    private final Database database;
    private final boolean archiveMessagePush;
    private final boolean archiveMessageInApp;

    public InboxManager(@NonNull final Database dataBase, boolean archiveMessagePush, boolean archiveMessageInApp) {
        this.database = dataBase;
        this.archiveMessagePush = archiveMessagePush;
        this.archiveMessageInApp = archiveMessageInApp;
    }

    /**
     * Gets the list of push message in the inbox.
     *
     * @return The list of push messages.
     */
    public List<NorleNor.Message> getPush() {
        // This filter string must match the one save uses for push messages, or stored messages
        // are not found.
        return database.getFollowPushMessages("filter_notification");
    }

    /**
     * Gets the list of in app message in the inbox.
     *
     * @return The list of in app messages.
     */
    public List<NorleNor.Message> getInApp() {
        // Must match the filter string save uses for in-app messages.
        return database.getFollowPushMessages("filter_in_app");
    }

    /**
     * Gets push message that matches a given id.
     *
     * @return The push message.
     */
    public FollowMessage get(String id) {
        return database.getFollowPushMessage(id);
    }

    /**
     * Marks the given push messages as read.
     *
     * @param ids ids of the push message to mark.
     */
    public void markAsRead(String... ids) {
        // A null or empty id list skips the database call.
        if (ids != null && ids.length != 0)
            database.markAsRead(0, ids);
    }

    /**
     * Marks the given push messages as unread.
     *
     * @param ids ids of the push message to mark.
     */
    public void markAsUnread(String... ids) {
        if (ids != null && ids.length != 0)
            database.markAsRead(-1, ids);
    }
    /**
     * Delete the given push messages.
     *
     * @param ids ids of the messages to delete.
     */
    public void delete(String... ids) {
        if (ids != null && ids.length != 0)
            database.deleteFollowMessage(ids);
    }

    /**
     * Insert or replace a push message in the database.
     *
     * @param pushMessage the message to insert or replace.
     */
    public void save(FollowMessage pushMessage) {
        // check if filter and message types set
        if (archiveMessagePush && pushMessage.isPush()) {
            // Push is checked first, so a message flagged both push and in-app goes only under the
            // notification filter when push archiving is on. When neither rule applies, the
            // message is silently not stored.
            database.save(pushMessage, "filter_notification");
        } else if (archiveMessageInApp && pushMessage.isInApp()) {
            database.save(pushMessage, "filter_in_app");
        }
    }

    public boolean isArchiveMessagePush() {
        return archiveMessagePush;
    }

    public boolean isArchiveMessageInApp() {
        return archiveMessageInApp;
    }
}
