/*
 * preload creates a JavaScript-enabled WebView for one URL, starts loading it, and gives it a
 * client that counts the page once, as a success or a failure, into the shared PreloadProgress. A
 * failed main-frame load is retried once before it counts as failed. When successes plus failures
 * reach urlCount, the listener receives the progress. startPreload resets the progress and hands a
 * PreloadTask to the UI thread.
 */
package com.garnolia.h5.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WebView预加载单例
 */
public class MixH5WebViewPreload {

    public static final String TAG = String.format("%s-Preload", "TalkSDK");

    public static class InstanceHolder {
        public static final MixH5WebViewPreload instance = new MixH5WebViewPreload();
    }

    /**
     * 预加载监听, 全部页面完成或失败后回调一次
     */
    public interface MixH5WebViewPreloadListener {
        void onPreloadFinished(PreloadProgress progress);
    }

    /**
     * 预加载的URL数量
     */
    public int urlCount = 0;

    public MixH5WebViewPreloadListener listener = null;

    /**
     * 预加载的WebView, 按URL序号
     */
    public Map<Integer, WebView> preloadItems = new HashMap<>();

    private PreloadProgress progress = null;

    /**
     * 在UI线程开始预加载
     */
    public void startPreload(Activity activity, List<String> urls, MixH5WebViewPreloadListener listener) {
        // A new progress for each run, so the counts start at zero every time startPreload is
        // called.
        this.progress = new PreloadProgress();
        activity.runOnUiThread(new PreloadTask(this, urls, listener, activity));
    }

    public WebView preload(Activity activity, final String url) {
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            // Per-page flags. failed marks an error in the current load, retried marks that the
            // one reload is spent, and counted marks that the page was reported, so no later
            // callback reports it again.
            private boolean failed = false;
            private boolean retried = false;
            private boolean counted = false;

            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                // Each new load clears the error mark, so a retry that finishes cleanly can still
                // count as a success.
                this.failed = false;
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                Log.i(TAG, String.format("preload finished: %s;", url));
                // A finish after an error is ignored, because the error path does the reporting. A
                // page that errors, reloads and then finishes cleanly counts one retry and one
                // success.
                if (!this.failed && !this.counted) {
                    this.counted = true;
                    count(true);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors from subresources such as images or scripts do not fail the page.
                if (!request.isForMainFrame()) return;
                Log.e(TAG, String.format("preload failed: %s; %s", url, error.getDescription()));
                this.failed = true;
                if (this.counted) return;
                // On the first main-frame error the page reloads the same URL and adds one retry.
                // On the second error it counts a failure. After the page is counted, further
                // errors change only the failed mark.
                if (this.retried) {
                    this.counted = true;
                    count(false);
                } else {
                    this.retried = true;
                    progress.retryCount++;
                    view.loadUrl(url);
                }
            }
        });
        webView.loadUrl(url);
        return webView;
    }

    private void count(boolean success) {
        if (success) {
            this.progress.successCount++;
        } else {
            this.progress.failCount++;
        }
        this.progress.totalCount = this.urlCount;
        // Fires when the last page reports. For example, with two URLs, one success and one
        // failure: 1 + 1 == 2.
        if (this.progress.successCount + this.progress.failCount == this.urlCount) {
            this.listener.onPreloadFinished(this.progress);
        }
    }
}
