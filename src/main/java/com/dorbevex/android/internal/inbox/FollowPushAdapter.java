package com.dorbevex.android.internal.inbox;

/**
 * A push payload or a campaign that can be stored in the inbox as a {@link FollowMessage}.
 */
public interface FollowPushAdapter {

    FollowMessage createFollowMessage();
}
