/*
 * A Runnable that, when run, sets the URL count and listener on the MixH5WebViewPreload singleton
 * and then starts a preload for each URL with the given activity, storing each result in
 * preloadItems under that URL's list index.
 */
package com.garnolia.h5.webview;

import android.app.Activity;
import android.util.Log;

import java.util.List;

public class PreloadTask implements Runnable {

    public final Activity activity;
    public final List<String> urls;
    public final MixH5WebViewPreload.MixH5WebViewPreloadListener listener;

    public PreloadTask(MixH5WebViewPreload preload, List<String> urls, MixH5WebViewPreload.MixH5WebViewPreloadListener listener, Activity activity) {
        this.urls = urls;
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void run() {
        Log.i(MixH5WebViewPreload.TAG, String.format("start preload url size: %d;", this.urls.size()));
        MixH5WebViewPreload.InstanceHolder.instance.urlCount = this.urls.size();
        MixH5WebViewPreload.InstanceHolder.instance.listener = this.listener;
        for (int i = 0, count = this.urls.size(); i < count; i++) {
            String url = this.urls.get(i);
            // Entries are keyed by list position, from 0 to size minus 1, in list order.
            MixH5WebViewPreload.InstanceHolder.instance.preloadItems.put(i, MixH5WebViewPreload.InstanceHolder.instance.preload(this.activity, url));
            Log.i(MixH5WebViewPreload.TAG, String.format("start preload url: %s;", url));
        }
    }
}
