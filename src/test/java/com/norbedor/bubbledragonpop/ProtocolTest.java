/*
 * Tests the consent dialog ProtocolPlugin shows: it cannot be canceled, its message ends with one
 * link label per line, a link opens its URL in a view intent, and the state moves from pending to
 * agreed on the positive button. A plugin unloaded before show shows nothing and stays pending.
 */
package com.norbedor.bubbledragonpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.dranemex.engine.protocol.ProtocolPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    private static void show(ProtocolPlugin protocol) {
        protocol.__show("Welcome", "Please accept.", "Terms", "Privacy",
                "https://example.com/terms", "https://example.com/privacy", "Agree", "Exit");
    }

    @Test
    public void consentDialogLinksAndAgree() {
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN));
        ProtocolPlugin protocol = new ProtocolPlugin();
        protocol.load();
        show(protocol);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        Spanned message = (Spanned) ((TextView) dialog.findViewById(android.R.id.message)).getText();
        // The body is followed by a blank line, then the terms label and the privacy label on
        // their own lines.
        assertTrue(message.toString().endsWith("\n\nTerms\nPrivacy"));

        ClickableSpan[] links = message.getSpans(0, message.length(), ClickableSpan.class);
        assertEquals("Terms", message.subSequence(message.getSpanStart(links[0]), message.getSpanEnd(links[0])).toString());
        // The span is clicked with a null view; the activity then has a view intent for the terms
        // URL.
        links[0].onClick(null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/terms", opened.getDataString());

        assertEquals(ProtocolPlugin.STATE_PENDING, protocol.__getState());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The state is read after the main thread runs what the click posted.
        Host.idle();
        assertEquals(ProtocolPlugin.STATE_AGREED, protocol.__getState());
    }

    @Test
    public void showWhileUnloadedStaysPendingAndShowsNothing() {
        Host.launch(new Intent(Intent.ACTION_MAIN));
        ProtocolPlugin protocol = new ProtocolPlugin();
        protocol.load();
        // Unloading right after load is enough to make show do nothing.
        protocol.unload();
        show(protocol);

        assertEquals(ProtocolPlugin.STATE_PENDING, protocol.__getState());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
