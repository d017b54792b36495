/*
 * Checks how PushData.parse decides that a JSON string is a push and how it reads the FA object
 * under aps.other. Parse gives null for null input, text that is not JSON, JSON with no
 * aps.other.FA, and an FA that is not an object. Otherwise the accessors report the deep link,
 * badge delta, title, attachment, silence and custom params, and createFollowMessage carries these
 * into an inbox message.
 */
package com.dorbevex.android.internal.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.object.PushData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PushData's parsing rules: what counts as one of the SDK's pushes, and how its FA block is read.
 */
@RunWith(RobolectricTestRunner.class)
public class PushDataParsingTest {

    @Test
    public void onlyJsonWithAnFaObjectIsAPush() {
        assertNull(PushData.parse(null));
        assertNull(PushData.parse("{not json"));
        assertNull(PushData.parse("{\"aps\":{\"alert\":\"hi\"}}"));
        // FA holding a string rather than an object is still rejected.
        assertNull(PushData.parse("{\"aps\":{\"other\":{\"FA\":\"text\"}}}"));
        // The smallest accepted payload is an FA object holding only "i".
        assertFalse(PushData.parse("{\"aps\":{\"other\":{\"FA\":{\"i\":\"c1\"}}}}") == null);
    }

    @Test
    public void missingKeysGiveNoLinkNoBadgeAndNoTitle() {
        // With no dlu, badge_delta, title, attachment or "c" list, each accessor reports absence:
        // null, false or not silent.
        PushData bare = PushData.parse("{\"aps\":{\"alert\":\"body\",\"other\":{\"FA\":{\"i\":\"c1\"}}}}");
        assertNull(bare.getDeepLinkUrl());
        assertFalse(bare.hasBadgeDelta());
        assertFalse(bare.hasATitle());
        assertFalse(bare.isSilent());
        assertNull(bare.getAttachment());

        PushData full = PushData.parse("{\"aps\":{\"title\":\"T\",\"alert\":\"body\",\"other\":{\"FA\":"
                + "{\"i\":\"c2\",\"dlu\":\"app://x\",\"badge_delta\":-2,\"attachment\":\"http://img\"}}}}");
        assertEquals("app://x", full.getDeepLinkUrl());
        // A negative delta comes back unchanged, so a push can lower the badge.
        assertEquals(-2, full.getBadgeDelta());
        assertTrue(full.hasATitle());
        assertEquals("http://img", full.getAttachment());
    }

    @Test
    public void customParamsSkipIncompleteEntriesAndDriveSilenceAndAttachment() {
        // Entry by entry: "a" appears twice and the later value "2" is kept; {"k":"b"} has no "v"
        // and is dropped; the bare string "x" is skipped without failing the parse; fa_silence
        // "TRUE" makes the push silent; fa_attachment supplies the attachment, since FA has no
        // attachment key here.
        PushData push = PushData.parse("{\"aps\":{\"other\":{\"FA\":{\"i\":\"c3\",\"c\":["
                + "{\"k\":\"a\",\"v\":\"1\"},{\"k\":\"a\",\"v\":\"2\"},{\"k\":\"b\"},\"x\","
                + "{\"k\":\"fa_silence\",\"v\":\"TRUE\"},{\"k\":\"fa_attachment\",\"v\":\"http://alt\"}]}}}}");
        assertEquals("2", push.getCustomParams().get("a"));
        assertFalse(push.getCustomParams().containsKey("b"));
        assertTrue(push.isSilent());
        assertEquals("http://alt", push.getAttachment());

        // The follow message keeps both the push and silent flags, and its URL is the attachment.
        FollowMessage message = push.createFollowMessage();
        assertTrue(message.isPush() && message.isSilentPush());
        assertEquals("http://alt", message.getUrl());

        // Only a "true" value in any letter case silences a push: "1" leaves it audible.
        PushData notSilent = PushData.parse("{\"aps\":{\"other\":{\"FA\":{\"i\":\"c4\",\"c\":["
                + "{\"k\":\"fa_silence\",\"v\":\"1\"}]}}}}");
        assertFalse(notSilent.isSilent());
    }
}
