/*
 * Takes the half-screen WebView off its parent, clears the host's reference and starts
 * MixH5WebViewFullActivity, which shows its pendingWebView.
 */
package com.garnolia.h5.webview;

import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;

/**
 * 把半屏WebView移出页面, 交给全屏页面
 */
public class DetachWebViewTask implements Runnable {

    public final H5WebViewHost host;

    public DetachWebViewTask(H5WebViewHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        ((ViewGroup) this.host.webView.getParent()).removeView(this.host.webView);
        this.host.webView = null;
        this.host.activity.startActivity(new Intent(this.host.activity, MixH5WebViewFullActivity.class));
        Log.i(H5WebViewHost.TAG, "detach webview to full screen");
    }
}
