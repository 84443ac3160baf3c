/*
 * Holds one shared slot for a half-screen WebView: the activity, callback and config given to
 * init, plus the view itself. init posts AttachWebViewTask on the UI thread once all three are
 * set. On a navigation that comes from a user gesture, the nested client hands the view to
 * MixH5WebViewFullActivity and posts DetachWebViewTask. It also passes the callback to
 * MixH5WebView.
 */
package com.garnolia.h5.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 半屏WebView管理单例
 */
public class H5WebViewHost {

    public static final String TAG = String.format("%s-Half", "TalkSDK");

    /**
     * Holder created on first access, making the single shared host that getInstance and the
     * static instance field both return.
     */
    public static class InstanceHolder {
        public static final H5WebViewHost instance = new H5WebViewHost();
    }

    public static H5WebViewHost getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 页面对象
     */
    public Activity activity = null;

    /**
     * 半屏WebView视图
     */
    public WebView webView = null;

    /**
     * 回调
     */
    public H5Callbacks.ShareCallback callback = null;

    /**
     * 配置信息
     */
    public PreloadProgress config = null;

    /**
     * 静态单例
     */
    public static H5WebViewHost instance = InstanceHolder.instance;

    /**
     * 初始化
     */
    public void init(Activity activity, H5Callbacks.ShareCallback callback, PreloadProgress config) {
        this.activity = activity;
        this.callback = callback;
        this.config  = config;
        // Fields are stored even when some are null, but the UI task is posted only when all three
        // are set.
        if (this.activity == null || this.callback == null || this.config == null) return;
        this.activity.runOnUiThread(new AttachWebViewTask(this));
    }

    /**
     * 半屏WebView浏览器委托实现
     */
    public static class H5WebViewClient extends WebViewClient {
        
        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.i(TAG, String.format("H5 onPageStarted ----- Half \n%s;", url)); 
        }

        @Override
        public void onPageFinished (WebView view, String url) {
            super.onPageFinished(view, url);
            Log.i(TAG, String.format("H5 onPageFinished ----- Half \n%s;", url));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            boolean gesture = req.hasGesture();
            Log.i(TAG, String.format("H5 shouldOverrideUrlLoading ----- Half \n url: %s; hasGesture: %s", view.getUrl(), gesture ? "true" : "false"));
            if (gesture) { // 用户手势触发时交给全屏页面
                MixH5WebViewFullActivity.pendingWebView = view;
				if (instance.activity != null && instance.webView != null) {
					instance.activity.runOnUiThread(new DetachWebViewTask(instance));
				}
                MixH5WebView.shareInstance().setCallback(instance.callback);
            }
            // Every navigation is handled here and true is returned, so the WebView never follows
            // links on its own. http and https targets are loaded; any other scheme reloads the
            // page's original URL instead.
            String url = req.getUrl().toString();
            String scheme = req.getUrl().getScheme();
            view.loadUrl(("http".equals(scheme) || "https".equals(scheme)) ? url : view.getOriginalUrl());
            return true;
        }
    }
}
