/*
 * Tracks the type of the device's active network for a call. The constructor records the current
 * type, and each broadcast showing a connected or connecting network logs it and updates
 * lastNetworkType.
 */
package app.call2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.midanex.sdk.Call;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public final Call call;
    public int lastNetworkType;

    public NetworkChangeReceiver(Call call) {
        super();
        this.call = call;

        ConnectivityManager connectivityManager = (ConnectivityManager) call.rtcc.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // -1 when no network is active at construction.
        lastNetworkType = activeNetInfo != null ? activeNetInfo.getType() : -1;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // A broadcast with no network, or one neither connected nor connecting, leaves
        // lastNetworkType unchanged.
        if (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting()) {

            call.log.verbose(activeNetInfo.toString());
            lastNetworkType = activeNetInfo.getType();

        }
    }
}
