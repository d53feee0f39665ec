/*
 * Checks what one launch sets up: the application is App, Native's context is the activity itself
 * rather than the application, and the launch intent's click_id extra is bound as the click id.
 */
package com.norbedor.bubbledragonpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dranemex.engine.Native;
import com.dranemex.engine.attrib.Attribution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchHandsTheActivityToNativeAndBindsTheClickId() {
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN).putExtra("click_id", "launch-1"));

        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertSame(activity, Native.getContext());
        assertEquals("launch-1", Attribution.getClickId(activity));
    }
}
