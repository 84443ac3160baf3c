/*
 * Runs the game's side of the SDK on a Robolectric activity. It calls GooglePayment as the game
 * would, then preloads two pages, shows the first in the lower half of the screen, and taps a link
 * in it to move that page to a full-screen activity. After each step it prints the step's result
 * and then every Unity message the SDK sent since the previous step, read back from the log. One
 * activity serves as Unity's current activity, the preload host and the half-screen host, so the
 * steps must run in this order.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.garnolia.h5.webview.H5Callbacks;
import com.garnolia.h5.webview.H5Utils;
import com.garnolia.h5.webview.H5WebViewHost;
import com.garnolia.h5.webview.H5WebViewTest;
import com.garnolia.h5.webview.MixH5WebViewFullActivity;
import com.garnolia.h5.webview.MixH5WebViewPreload;
import com.garnolia.h5.webview.PreloadProgress;
import com.garnolia.interaction.CSBean;
import com.garnolia.purchase.GooglePayment;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's part, played under Robolectric: it calls the SDK as the Unity game does and prints what
 * reached the game. Started by `mvn -B -q -Pexample test`; it is the start, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    /**
     * Index of the first Unity log line not yet printed. It only grows, so each message is printed
     * once across all steps.
     */
    private int shown = 0;

    private void show(String step) {
        System.out.println("== " + step);
        // The list holds every line logged under the Unity tag so far, in order. The loop starts
        // at shown and leaves it at the list's size: after three lines and then two more, the
        // second call prints indices 3 and 4.
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        for (; shown < messages.size(); shown++) {
            System.out.println("   game got: " + messages.get(shown).msg);
        }
    }

    @Test
    public void play() {
        // Registers the Play Store's package with the activity's package manager so it reads as
        // installed, the same setup GooglePaymentTest makes.
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).installPackage(playStore);
        // Tool.GetCurrAvtivity returns this field, so it must be set before any SDK call that
        // needs the game's activity.
        UnityPlayer.currentActivity = activity;

        // The payment bridge
        CSBean bean = new CSBean("Shop", "OnSucc", "OnFail");
        GooglePayment payment = GooglePayment.getInstance();
        // Passes one item of each ItemType. The returned string is the call's immediate answer;
        // the connection result reaches the game as a message, which show prints.
        String result = payment.onInit("[{\"itemId\":\"gem_100\",\"googlePlayId\":\"com.game.gem100\",\"itemType\":\"CONSUME\"},"
                + "{\"itemId\":\"no_ads\",\"googlePlayId\":\"com.game.noads\",\"itemType\":\"UNCONSUME\"},"
                + "{\"itemId\":\"vip\",\"googlePlayId\":\"com.game.vip\",\"itemType\":\"SUBSCRIPTION\"}]", bean);
        show("onInit: " + result);
        result = payment.onPayment("{\"itemId\":\"gem_100\",\"envId\":\"1\",\"cpOrderId\":\"cp-1\",\"gameOrderId\":1001}", bean);
        show("onPayment gem_100: " + result + " (the billing stand-in answers unpaid)");
        // gem_999 is not among the items given to onInit, so this takes the unknown-item path,
        // which GooglePaymentTest expects to return failed.
        result = payment.onPayment("{\"itemId\":\"gem_999\",\"envId\":\"1\",\"cpOrderId\":\"cp-2\",\"gameOrderId\":1002}", bean);
        show("onPayment gem_999: " + result);
        show("getAllNonConsumable: " + payment.getAllNonConsumable());
        show("getAllSubscriptionInfo: " + payment.getAllSubscriptionInfo());

        // The h5 web views
        final PreloadProgress[] progress = new PreloadProgress[1];
        List<String> urls = Arrays.asList("https://h5.example.com/first", "https://h5.example.com/second");
        // The listener runs once, after the last page is counted. A lambda cannot assign a local
        // variable, so it stores the progress in the one-element array.
        MixH5WebViewPreload.InstanceHolder.instance.startPreload(activity, urls, p -> progress[0] = p);
        for (int i = 0; i < urls.size(); i++) {
            // On the UI thread runOnUiThread runs the task at once, so preloadItems already holds
            // one WebView per URL, keyed by its index in urls.
            WebView page = MixH5WebViewPreload.InstanceHolder.instance.preloadItems.get(i);
            // Robolectric loads no pages, so each page's preload client is driven by hand. A start
            // and then a finish with no error counts the page as a success, and the second finish
            // completes the count and fires the listener.
            shadowOf(page).getWebViewClient().onPageStarted(page, urls.get(i), null);
            shadowOf(page).getWebViewClient().onPageFinished(page, urls.get(i));
        }
        // progress[0] stays null until both pages are counted, so this line depends on the loop
        // above. With two clean loads it reads total 2, success 2, fail 0, retry 0.
        show(String.format("preload progress: total %d, success %d, fail %d, retry %d",
                progress[0].totalCount, progress[0].successCount, progress[0].failCount, progress[0].retryCount));

        // ShareCallback declares no methods, so an empty anonymous class fully implements it. A
        // null callback or a null progress would leave nothing attached, as H5WebViewTest checks.
        H5WebViewHost.getInstance().init(activity, new H5Callbacks.ShareCallback() {
        }, progress[0]);
        WebView webView = H5WebViewHost.getInstance().webView;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
        show(String.format("half screen: %s in the activity's content: %s, height %d of %d, at the %s, client %s",
                shadowOf(webView).getLastLoadedUrl(), webView.getParent() == activity.findViewById(android.R.id.content),
                params.height, H5Utils.getScreenHeight(activity),
                params.gravity == Gravity.BOTTOM ? "bottom" : "top", shadowOf(webView).getWebViewClient().getClass().getSimpleName()));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A main-frame request with a gesture counts as a tapped link. It moves the WebView out of
        // the half screen and starts the full-screen activity.
        client.shouldOverrideUrlLoading(webView, H5WebViewTest.request("https://h5.example.com/event", true));
        // Robolectric records started activities instead of launching them, so the intent is taken
        // and built into an activity by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity full = Robolectric.buildActivity(MixH5WebViewFullActivity.class, intent).setup().get();
        ViewGroup content = full.findViewById(android.R.id.content);
        // Reads the FLAG_FULLSCREEN bit that the full-screen activity sets in onCreate. A first
        // child of content equal to webView shows that the same instance moved.
        boolean fullScreen = (full.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        show(String.format("tapped link: %s (full screen: %s) shows %s, the same WebView: %s",
                full.getClass().getSimpleName(), fullScreen, shadowOf(webView).getLastLoadedUrl(), content.getChildAt(0) == webView));
    }
}
