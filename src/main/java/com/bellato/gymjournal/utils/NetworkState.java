/*
 * Reports whether the device currently has a connected active network, logging the answer to
 * Crashlytics through CommonUtils.
 */
package com.bellato.gymjournal.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bellato.gymjournal.GymjournalApplication;

public class NetworkState {

    public static boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) GymjournalApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean isConnected = true;
        // No active network, or one not yet connected, gives false; a roaming network still counts
        // as connected.
        if (networkInfo == null || !networkInfo.isConnected()) {
            isConnected = false;
        } else if (networkInfo.isRoaming()) {
            // if connected to roaming network
            isConnected = true;
        }
        CommonUtils.logDebug("NetworkState", "Internet is available ? " + isConnected);
        return isConnected;
    }
}
