/*
 * Tests the number Network reports for the active connection and the callbacks it sends when
 * connectivity changes. Each case makes a NetworkInfo the active network, then loads a fresh
 * component and reads its type; the monitor test broadcasts connectivity changes and counts the
 * Network.state callbacks that reached the game.
 */
package com.norbedor.bubbledragonpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.dranemex.engine.Network.Network;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private MainActivity mActivity;

    @Before
    public void launch() {
        mActivity = Host.launch(new Intent(Intent.ACTION_MAIN));
    }

    private void setActive(int type, int subtype, String subtypeName, NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, subtype, true, state);
        // The subtype name is set on its own, since some cases share a subtype and differ only by
        // name.
        info.setSubtype(subtype, subtypeName);
        shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
    }

    /** The type that a newly loaded component reports for the given active network. */
    private int typeOf(int type, int subtype, String subtypeName, NetworkInfo.State state) {
        setActive(type, subtype, subtypeName, state);
        Network network = new Network();
        network.load();
        return network.getNetworkType();
    }

    private int mobile(int subtype, String subtypeName) {
        return typeOf(ConnectivityManager.TYPE_MOBILE, subtype, subtypeName, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void typeFollowsTheActiveNetwork() {
        assertEquals(2, typeOf(ConnectivityManager.TYPE_WIFI, 0, null, NetworkInfo.State.CONNECTED));
        assertEquals(0, mobile(TelephonyManager.NETWORK_TYPE_LTE, "LTE"));
        assertEquals(1, mobile(TelephonyManager.NETWORK_TYPE_UMTS, "UMTS"));
        // The NR subtype gives 1 when named WCDMA and 2 when named NR, so for it the name decides
        // the type.
        assertEquals(1, mobile(TelephonyManager.NETWORK_TYPE_NR, "WCDMA"));
        assertEquals(2, mobile(TelephonyManager.NETWORK_TYPE_NR, "NR"));
        // Wi-Fi that is not connected gives 0, not 2.
        assertEquals(0, typeOf(ConnectivityManager.TYPE_WIFI, 0, null, NetworkInfo.State.DISCONNECTED));
        // An unlisted subtype without a name fails, and a failure reports 2.
        assertEquals(2, mobile(TelephonyManager.NETWORK_TYPE_NR, null));
    }

    @Test
    public void monitorForwardsChangesAfterTheFirstUntilUnloaded() throws Exception {
        // Unloading a component that never monitored has nothing to unregister.
        Network unmonitored = new Network();
        unmonitored.load();
        unmonitored.unload();

        Network network = new Network();
        network.load();
        network.doNetworkMonitor();
        // The second call adds no second forwarding: a change below still yields exactly one
        // callback.
        network.doNetworkMonitor();

        mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        // A broadcast before the test changes the active network sends nothing to the game.
        assertTrue(Host.sent("Network.state").isEmpty());

        setActive(ConnectivityManager.TYPE_WIFI, 0, null, NetworkInfo.State.CONNECTED);
        mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertEquals(1, Host.sent("Network.state").size());
        JSONObject state = Host.sent("Network.state").get(0);
        assertEquals(2, state.getInt("value"));
        // The change reaches the game with value 2, and the component's own type follows it.
        assertEquals(2, network.getNetworkType());

        network.unload();
        mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        // After unload, broadcasts send nothing more.
        assertEquals(1, Host.sent("Network.state").size());
    }
}
