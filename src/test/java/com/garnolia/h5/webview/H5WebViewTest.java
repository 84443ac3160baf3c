/*
 * Drives the preload and half-screen WebView flow under Robolectric, calling each WebView's client
 * by hand as a web engine would. preload builds the same two-page outcome for every test: one
 * success, and one failure after a retry. The later tests hand that progress to H5WebViewHost.init
 * and then feed link requests into the attached client. The preload and host objects are
 * singletons shared by all tests, while reports and the activity are new for each test.
 */
package com.garnolia.h5.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class H5WebViewTest {

    private static final String FIRST = "https://h5.example.com/first";
    private static final String SECOND = "https://h5.example.com/second";

    private final H5Callbacks.ShareCallback callback = new H5Callbacks.ShareCallback() {
    };
    /**
     * Every progress the preload listener reports in this test; preload expects exactly one entry.
     */
    private final List<PreloadProgress> reports = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The game preloads two URLs; the web engine finishes the first and fails the second twice.
     */
    private PreloadProgress preload() {
        // The listener is reports::add, so the report lands in this test's own list.
        MixH5WebViewPreload.InstanceHolder.instance.startPreload(activity, Arrays.asList(FIRST, SECOND), reports::add);
        WebView first = MixH5WebViewPreload.InstanceHolder.instance.preloadItems.get(0);
        WebView second = MixH5WebViewPreload.InstanceHolder.instance.preloadItems.get(1);
        // The first page starts and finishes cleanly, which counts one success.
        client(first).onPageStarted(first, FIRST, null);
        client(first).onPageFinished(first, FIRST);
        // Pass one: the error triggers a reload and a retry, and the finish that follows is
        // ignored because failed is set. Pass two: onPageStarted clears failed, the second error
        // counts the failure, and with 1 + 1 == 2 pages the listener fires.
        for (int i = 0; i < 2; i++) {
            // Checked at the top of each pass, so the report cannot arrive before the second
            // failure.
            assertTrue(reports.isEmpty());
            client(second).onPageStarted(second, SECOND, null);
            client(second).onReceivedError(second, request(SECOND, false), new WebResourceError() {
                @Override
                public int getErrorCode() {
                    return WebViewClient.ERROR_HOST_LOOKUP;
                }

                @Override
                public CharSequence getDescription() {
                    return "net::ERR_NAME_NOT_RESOLVED";
                }
            });
            client(second).onPageFinished(second, SECOND);
        }
        // The finish at the end of pass two must not report a second time.
        assertEquals(1, reports.size());
        return reports.get(0);
    }

    private static WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * A page request as the web engine makes it; gesture: the player tapped the link.
     */
    public static WebResourceRequest request(final String url, final boolean gesture) {
        // isForMainFrame always returns true, so the preload client's error handler does not skip
        // these requests.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return gesture;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void preloadReportsEveryPageOnce() {
        // Two URLs, one success, one failure and one retry. The second WebView's last load is
        // still SECOND, the URL the retry reloaded.
        PreloadProgress progress = preload();
        assertEquals(2, progress.totalCount);
        assertEquals(1, progress.successCount);
        assertEquals(1, progress.failCount);
        assertEquals(1, progress.retryCount);
        assertEquals(SECOND, shadowOf(MixH5WebViewPreload.InstanceHolder.instance.preloadItems.get(1)).getLastLoadedUrl());
    }

    @Test
    public void initShowsFirstPageInLowerHalf() {
        PreloadProgress progress = preload();
        // init takes the first preloaded page, and its checks match what AttachWebViewTask builds:
        // the content view as parent, half the screen height, bottom gravity and the host's own
        // client.
        H5WebViewHost.getInstance().init(activity, callback, progress);
        WebView webView = H5WebViewHost.getInstance().webView;
        assertSame(MixH5WebViewPreload.InstanceHolder.instance.preloadItems.get(0), webView);
        assertSame(activity.findViewById(android.R.id.content), webView.getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(H5Utils.getScreenHeight(activity) / 2, params.height);
        assertEquals(Gravity.BOTTOM, params.gravity);
        assertTrue(client(webView) instanceof H5WebViewHost.H5WebViewClient);
    }

    @Test
    public void initWithoutCallbackOrConfigAttachesNothing() {
        PreloadProgress progress = preload();
        // A null callback or a null progress stops init before anything is attached. The plain
        // activity's content starts with no children, so the count stays 0.
        H5WebViewHost.getInstance().init(activity, null, progress);
        H5WebViewHost.getInstance().init(activity, callback, null);
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void tappedLinkMovesPageToFullScreen() {
        H5WebViewHost.getInstance().init(activity, callback, preload());
        WebView webView = H5WebViewHost.getInstance().webView;

        // A tapped http link is consumed (true) and the page leaves the half screen. It has no
        // parent, the host's reference is cleared, and the callback given to init is now on
        // MixH5WebView.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, request("https://h5.example.com/link", true)));
        assertNull(webView.getParent());
        assertNull(H5WebViewHost.getInstance().webView);
        assertSame(callback, MixH5WebView.shareInstance().callback);
        // The started intent is built into MixH5WebViewFullActivity by hand. That activity then
        // holds the same WebView full screen, with the link as its last loaded URL.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MixH5WebViewFullActivity.class.getName(), intent.getComponent().getClassName());
        Activity full = Robolectric.buildActivity(MixH5WebViewFullActivity.class, intent).setup().get();
        assertSame(full.findViewById(android.R.id.content), webView.getParent());
        assertTrue((full.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("https://h5.example.com/link", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void nonHttpLinkWithoutGestureReloadsInHalfScreen() {
        H5WebViewHost.getInstance().init(activity, callback, preload());
        WebView webView = H5WebViewHost.getInstance().webView;
        // A market link without a gesture keeps the page where it is: still attached, still held
        // by the host, no activity started, and its last load is FIRST again.
        client(webView).shouldOverrideUrlLoading(webView, request("market://details?id=game", false));
        assertSame(activity.findViewById(android.R.id.content), webView.getParent());
        assertNotNull(H5WebViewHost.getInstance().webView);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(FIRST, shadowOf(webView).getLastLoadedUrl());
    }
}
