/*
 * Stops every URL the page tries to open from loading, so the WebView keeps its content. Each time
 * a page finishes loading, it tells the app by sending a STAKEOUT_LOADED local broadcast through
 * LocalBroadcastManager.
 */
package com.lorsavan.systemnetstatus;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class WebViewClientStakeOut extends WebViewClient {

    private Context mContext;

    public WebViewClientStakeOut(Context con) {
        this.mContext = con;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return true;
    }

    public void onPageFinished(WebView view, String url) {
        LocalBroadcastManager.getInstance(this.mContext).sendBroadcast(new Intent("com.lorsavan.systemnetstatus.STAKEOUT_LOADED"));
    }
}
