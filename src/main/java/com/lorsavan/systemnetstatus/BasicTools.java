/*
 * Static helpers: one converts density-independent pixels to screen pixels, the other checks for a
 * connected active network and, when there is none, notifies in-app listeners through local
 * broadcasts.
 */
package com.lorsavan.systemnetstatus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BasicTools {
    public static int dpToPx(int dp, Activity activity) {
        // Scales by densityDpi over the 160 dpi baseline and rounds, so 10 dp on a 480 dpi screen
        // gives 30 px.
        return Math.round(dp*(activity.getResources().getDisplayMetrics().densityDpi/(float) DisplayMetrics.DENSITY_DEFAULT));
    }
    public static boolean internetOk(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        boolean stat = (ni != null && cm != null && ni.isConnected());
        // With no connection, sends a status broadcast carrying the no-internet text plus a
        // generic connection-error broadcast; only receivers registered with this
        // LocalBroadcastManager see them.
        if (!stat) {
            Intent conError = new Intent(Const.sbcConnectionStatus);
            conError.putExtra("status", context.getString(R.string.no_internet));
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(conError);
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(Const.anyServerConnectionError));
        }
        return stat;
    }
}
