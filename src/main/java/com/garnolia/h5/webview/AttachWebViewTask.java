/*
 * Moves the WebView preloaded for the first URL into the host activity's content, at half the
 * screen height and pinned to the bottom. It then gives the view the host's client and stores it
 * on the host, where DetachWebViewTask later finds it.
 */
package com.garnolia.h5.webview;

import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * 把预加载的WebView加到页面底部, 高度为半屏
 */
public class AttachWebViewTask implements Runnable {

    public final H5WebViewHost host;

    public AttachWebViewTask(H5WebViewHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        WebView webView = MixH5WebViewPreload.InstanceHolder.instance.preloadItems.get(0);
        // Integer half of the screen height in pixels, e.g. 1920 gives 960.
        int height = H5Utils.getScreenHeight(this.host.activity) / 2;
        this.host.activity.addContentView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
        // Once the preload client is replaced, later loads in this view no longer touch the
        // preload counts.
        webView.setWebViewClient(new H5WebViewHost.H5WebViewClient());
        this.host.webView = webView;
        Log.i(H5WebViewHost.TAG, String.format("attach webview height: %d;", height));
    }
}
