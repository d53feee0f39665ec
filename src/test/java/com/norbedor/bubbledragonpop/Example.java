/*
 * Runs the game's calls once, in order, and prints each result: accept the consent dialog, read
 * the network type and start monitoring, print the attribution record, then set up billing, try a
 * purchase and reload owned purchases before unloading. Nothing is asserted; it only shows what
 * each call returns.
 */
package com.norbedor.bubbledragonpop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.dranemex.engine.InAppBilling.InAppBillingPlugin;
import com.dranemex.engine.Network.Network;
import com.dranemex.engine.attrib.Attribution;
import com.dranemex.engine.protocol.ProtocolPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Starts the app and plays the game's part once: mvn -B test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Robolectric's log, with the messages sent to the game, is printed alongside the results.
        ShadowLog.stream = System.out;
        Host.installPlayStore();
        Activity activity = Host.launch(new Intent(Intent.ACTION_MAIN).putExtra("click_id", "example-click"));

        ProtocolPlugin protocol = new ProtocolPlugin();
        protocol.load();
        protocol.__show("Welcome", "Please read and accept.", "Terms", "Privacy",
                "https://example.com/terms", "https://example.com/privacy", "Agree", "Exit");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted before the state is read.
        Host.idle();
        System.out.println("consent state: " + protocol.__getState());

        Network network = new Network();
        network.load();
        System.out.println("network type: " + network.getNetworkType());
        network.doNetworkMonitor();

        System.out.println("attribution: " + Attribution.getAttributionJson(activity));

        InAppBillingPlugin billing = new InAppBillingPlugin();
        billing.load();
        billing.__create("example-license-key");
        Host.idle();
        System.out.println("isPurchased(coins): " + billing.__isPurchased("coins"));
        // The purchase starts, but the billing service answers it as canceled; the next idle runs
        // whatever that posts.
        System.out.println("purchase(coins): " + billing.__purchase("coins"));
        Host.idle();
        System.out.println("loadOwnedPurchasesFromGoogle: " + billing.__loadOwnedPurchasesFromGoogle());
        billing.unload();
        network.unload();
    }
}
