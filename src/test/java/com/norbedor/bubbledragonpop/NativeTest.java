/*
 * Checks that a string callback becomes JSON with name, str and value in that order and is sent to
 * the game's Native object; the test reads it from the Unity log tag.
 */
package com.norbedor.bubbledragonpop;

import static org.junit.Assert.assertEquals;

import com.dranemex.engine.Native;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeTest {

    @Test
    public void callbackReachesUnityAsJson() {
        Native.doNativeStringCallback("game.event", "payload", 7);

        assertEquals("Native.OnNativeStringCallback: {\"name\":\"game.event\",\"str\":\"payload\",\"value\":7}",
                ShadowLog.getLogsForTag("Unity").get(0).msg);
    }
}
