/*
 * Tracks the device's connection type and reports changes to the native engine. doNetworkMonitor
 * registers this receiver for connectivity broadcasts. From the second broadcast on, onReceive
 * maps the active network to a code and forwards it as "Network.state": 0 for LTE, other connected
 * types or no connection, 1 for listed cellular subtypes, 2 for Wi-Fi and unlisted cellular.
 * mNetType caches the last code; getNetworkType() returns it, querying the system only while
 * nothing is cached. unload unregisters the receiver only if monitoring was started.
 */
package com.dranemex.engine.Network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dranemex.engine.INativeComponent;
import com.dranemex.engine.Native;

public class Network extends BroadcastReceiver implements INativeComponent {

    /**
     * -1 means no code is cached yet; getNetworkType(NetworkInfo) itself only yields 0, 1 or 2.
     */
    private int mNetType = -1;
    /**
     * Counts connectivity broadcasts received since registration; only whether it is still 0
     * matters.
     */
    private int mChangedCount = 0;
    private boolean mIsStartMonitor;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // Uses the engine context rather than the context argument passed to the receiver.
            ConnectivityManager connectMgr = (ConnectivityManager) Native.getContext().getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectMgr.getActiveNetworkInfo();
            if (activeNetInfo != null) {
                // Only a non-null active network is reported. With none, nothing is sent and
                // mNetType keeps its previous value.
                int type = getNetworkType(activeNetInfo);
                // the first broadcast only reports the current state and is not forwarded
                if (mChangedCount > 0){
                    doNetStateChanged(type);
                }
            }
            // Every broadcast counts, so only the first one is swallowed even when it had no
            // active network.
            mChangedCount ++;
        }
    }

    /**
     * Not connected or null gives 0, Wi-Fi gives 2, and any other connected type that is not
     * mobile gives 0. For mobile: LTE gives 0, the listed subtypes give 1, and others give 1 for a
     * matching subtype name or 2 otherwise. Example: connected mobile with subtype HSPA returns 1.
     */
    int getNetworkType(NetworkInfo netInfo){
        int type = 0;
        if (netInfo != null && netInfo.isConnected()) {
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                type = 2;
            }
            else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                final String subName = netInfo.getSubtypeName();
                switch (netInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        type = 0;
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        type = 1;
                        break;
                    default:
                        // The comparison ignores case, so a subtype name of "wcdma" also maps to
                        // 1.
                        if (subName.equalsIgnoreCase("TD-SCDMA") ||
                                subName.equalsIgnoreCase("WCDMA") ||
                                subName.equalsIgnoreCase("CDMA2000"))
                            type = 1;
                        else
                            type = 2;
                }
            }
        }
        return type;
    }

    @Override
    public void load() {

    }

    @Override
    public void unload() {
        // Guarded because unregisterReceiver throws IllegalArgumentException for a receiver that
        // was never registered.
        if (mIsStartMonitor)
            Native.getContext().unregisterReceiver(this);
        mIsStartMonitor = false;
    }

    /**
     * Updating the cache here keeps getNetworkType() in step with the codes already sent to the
     * engine.
     */
    private void doNetStateChanged(int netType) {
        mNetType = netType;
        Native.doNativeStringCallback("Network.state", null, netType);
        Log.v("Unity", String.valueOf(netType));
    }

    public void doNetworkMonitor(){
        // Prevents registering the same receiver twice.
        if (mIsStartMonitor)
            return;
        IntentFilter filter = new IntentFilter();
        // The connectivity broadcast is sticky, which is why the first delivery only reports the
        // current state.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        Native.getContext().registerReceiver(this, filter);
        mIsStartMonitor = true;
    }

    /**
     * Computes the code once, lazily. Afterwards only broadcasts change it, so without
     * doNetworkMonitor the first value is returned forever. Any exception is logged and the method
     * falls back to 2.
     */
    public int getNetworkType(){
        try {
            if (mNetType == -1){
                ConnectivityManager connectMgr = (ConnectivityManager)Native.getContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectMgr.getActiveNetworkInfo();
                mNetType = getNetworkType(activeNetInfo);
            }
            return mNetType;
        }catch (Exception e){
            Log.e("Unity", e.getMessage());
        }
        return 2;
    }

}
