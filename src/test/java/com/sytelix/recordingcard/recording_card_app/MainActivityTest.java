/*
 * Checks that both method channels answer, turning unknown methods into notImplemented and giving
 * success for one real method on each, including getAppIcon with an empty package name.
 */
package com.sytelix.recordingcard.recording_card_app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainActivityTest extends ChannelTest {
    @Test
    public void bothChannelsAnswerAndUnknownMethodsAreNotImplemented() {
        assertEquals("com.sytelix.recordingcard.recording_card_app", activity.getPackageName());
        assertEquals("notImplemented", send(SHARE, "noSuchMethod").kind);
        assertEquals("notImplemented", send(SYSTEM, "noSuchMethod").kind);
        assertEquals("success", send(SHARE, "getAppIcon", "packageName", "").kind);
        assertEquals("success", send(SYSTEM, "getSystemTtsStatus").kind);
    }
}
