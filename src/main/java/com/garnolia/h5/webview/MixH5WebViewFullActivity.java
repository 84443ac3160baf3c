/*
 * Full-screen activity with no title bar whose whole content is the WebView held in
 * pendingWebView.
 */
package com.garnolia.h5.webview;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

/**
 * 全屏WebView页面, 显示从半屏移来的WebView
 */
public class MixH5WebViewFullActivity extends Activity {

    /**
     * 待显示的WebView
     */
    public static WebView pendingWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // pendingWebView has to be set, and free of any parent, before this activity starts.
        setContentView(pendingWebView);
    }
}
