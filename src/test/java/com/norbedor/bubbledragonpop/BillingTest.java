/*
 * Tests InAppBillingPlugin against the PlayBillingService that Host binds as the billing service.
 * create() follows the game's setup after a launch, so Native holds the activity, and idles the
 * main looper so the service connection runs. Results are read from the callbacks that reached the
 * game, and what is owned depends on what a test adds to the service before or after setup.
 */
package com.norbedor.bubbledragonpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.PlayBillingService;
import com.dranemex.engine.InAppBilling.InAppBillingPlugin;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Kept so a test can hand a purchase result to the activity, which passes it on through
     * Native.
     */
    private MainActivity mActivity;

    /** Launches the app and sets billing up as the game does, against whatever Play Store is installed. */
    private InAppBillingPlugin create() {
        mActivity = Host.launch(new Intent(Intent.ACTION_MAIN));
        InAppBillingPlugin billing = new InAppBillingPlugin();
        billing.load();
        billing.__create("license-key-that-verifies-nothing");
        // The service connects through the main looper, so setup is incomplete until it is idled.
        Host.idle();
        return billing;
    }

    private static JSONObject last(String name) throws JSONException {
        List<JSONObject> callbacks = Host.sent(name);
        assertFalse(name + " was not sent", callbacks.isEmpty());
        return callbacks.get(callbacks.size() - 1);
    }

    @Test
    public void setupRestoresTheOwnedHistory() throws Exception {
        // Added before setup, so the history restored while connecting already lists coins.
        Host.installPlayStore().addPurchase("inapp", "coins", "token-1");
        InAppBillingPlugin billing = create();

        assertEquals("{\"ownProducts\":[\"coins\"],\"ownSubscriptions\":[]}",
                last("inapp.billing.onPurchaseHistoryRestored").getString("str"));
        assertTrue(billing.__isPurchased("coins"));
    }

    @Test
    public void withoutTheServiceItWarnsAndNoCallIsReady() {
        // As on a phone without the Play Store, the billing service cannot be bound.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(Host.BIND);
        InAppBillingPlugin billing = create();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("In-app billing service is unavailable"));

        ShadowToast.reset();
        // With no connected service, a purchase fails with a toast instead of reaching the store,
        // and listings come back empty.
        assertFalse(billing.__purchase("coins"));
        assertEquals("In-app billing service is not ready", ShadowToast.getTextOfLatestToast());
        assertEquals("", billing.__getSubscriptionListingDetails("vip"));
    }

    @Test
    public void purchaseOutcomesReachTheGame() throws Exception {
        Host.installPlayStore();
        InAppBillingPlugin billing = create();

        assertTrue(billing.__purchase("coins"));
        // The flow starts, but the service answers the buy request as canceled, and the game gets
        // an error with value 101.
        assertEquals(101, last("inapp.billing.onBillingError").getInt("value"));

        // A purchase result whose signature does not verify, handed back through the activity.
        assertTrue(billing.__subscribe("vip"));
        String data = new JSONObject().put("productId", "vip").put("developerPayload", "subs:vip")
                .put("purchaseToken", "token-2").toString();
        // The result goes from MainActivity through Native to the plugin's handler; the forged
        // signature does not verify, so the game gets error 102 and vip stays unsubscribed.
        mActivity.onActivityResult(32459, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "forged"));
        assertEquals(102, last("inapp.billing.onBillingError").getInt("value"));
        assertFalse(billing.__isSubscribed("vip"));

        // Called directly with null details, the callback still carries the product id as str and
        // 1 as value.
        billing.onProductPurchased("gems", null);
        JSONObject purchased = last("inapp.billing.onProductPurchased");
        assertEquals("gems", purchased.getString("str"));
        assertEquals(1, purchased.getInt("value"));
    }

    @Test
    public void ownedProductsAreConsumedAndSubscriptionsKnown() throws Exception {
        PlayBillingService playStore = Host.installPlayStore();
        InAppBillingPlugin billing = create();
        playStore.addPurchase("inapp", "coins", "token-1");
        playStore.addPurchase("subs", "vip", "token-2");
        // Purchases added after setup are unknown until the owned purchases are loaded again.
        assertFalse(billing.__isPurchased("coins"));

        assertTrue(billing.__loadOwnedPurchasesFromGoogle());
        assertTrue(billing.__isPurchased("coins"));
        assertTrue(billing.__isSubscribed("vip"));
        // Consuming removes coins from the service and from the plugin; a second consume of it
        // returns false.
        assertTrue(billing.__consumedPurchase("coins"));
        assertFalse(billing.__isPurchased("coins"));
        assertFalse(billing.__consumedPurchase("coins"));
    }

    @Test
    public void subscriptionListingComesFromThePlayStore() throws Exception {
        Host.installPlayStore().addProduct("subs", new JSONObject().put("productId", "vip")
                .put("title", "VIP").put("description", "All levels").put("price", "$1.99")
                .put("price_amount_micros", 1990000).put("price_currency_code", "USD"));
        InAppBillingPlugin billing = create();

        String listing = billing.__getSubscriptionListingDetails("vip");
        // price_amount_micros 1990000 shows as 1.99; only the start and end of the listing are
        // checked.
        assertTrue(listing, listing.startsWith("vip: VIP(All levels) 1.99"));
        assertTrue(listing, listing.endsWith("USD ($1.99)"));
    }

    @Test
    public void unloadReleasesTheProcessor() {
        Host.installPlayStore();
        InAppBillingPlugin billing = create();

        billing.unload();
        // Unloading unbinds at least one service connection.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
    }
}
