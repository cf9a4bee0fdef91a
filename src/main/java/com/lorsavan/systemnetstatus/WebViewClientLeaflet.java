/*
 * Refuses every navigation the page asks for, so links leave the WebView where it is. Each time a
 * page finishes loading, it sets the public mapready flag and sends a LEAFLET_READY local
 * broadcast through LocalBroadcastManager.
 */
package com.lorsavan.systemnetstatus;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class WebViewClientLeaflet extends WebViewClient {

    public boolean mapready;
    private Context mContext;

    public WebViewClientLeaflet(Context con) {
        this.mContext = con;
        this.mapready = false;
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return true;
    }

    public void onPageFinished(WebView view, String url) {
        this.mapready = true;
        LocalBroadcastManager.getInstance(this.mContext).sendBroadcast(new Intent("com.lorsavan.systemnetstatus.LEAFLET_READY"));
    }
}
