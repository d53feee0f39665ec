package com.norbedor.bubbledragonpop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.PlayBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The host's part, as Robolectric plays it: the launch, the Play Store and the game's inbox. */
final class Host {

    static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String TO_GAME = "Native.OnNativeStringCallback: ";

    private Host() {}

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Puts the billing stand-in on the phone as Google Play's billing service. */
    static PlayBillingService installPlayStore() {
        Application app = RuntimeEnvironment.getApplication();
        PlayBillingService service = new PlayBillingService();
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage("com.android.vending"), name, service);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addServiceIfNotPresent(name);
        packageManager.addIntentFilterForService(name, new IntentFilter(BIND));
        // The library's history task then runs inline when the service connects.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return service;
    }

    /** Runs what is posted to the main thread, such as service connections and dialog clicks. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The callbacks named name that reached the game through UnityPlayer, oldest first. */
    static List<JSONObject> sent(String name) throws JSONException {
        List<JSONObject> callbacks = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (!item.msg.startsWith(TO_GAME))
                continue;
            JSONObject callback = new JSONObject(item.msg.substring(TO_GAME.length()));
            if (name.equals(callback.getString("name")))
                callbacks.add(callback);
        }
        return callbacks;
    }
}
