/*
 * Checks H5Utils's screen sizes, page parameter maps, AES decryption and retrying JSON POST. The
 * POST tests run against a local MockWebServer, whose queued responses decide the outcome of each
 * try.
 */
package com.garnolia.h5.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class H5UtilsTest {

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws IOException {
        // Shuts the server down after each test, so its port and any queued responses do not carry
        // into the next test.
        server.shutdown();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void screenSizeIsAdaptedToTheLargestFittingScale() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // At xxhdpi one dp is three pixels, so 360 by 640 dp gives 1080 by 1920 pixels.
        assertEquals(1080, H5Utils.getScreenWidth(activity));
        assertEquals(1920, H5Utils.getScreenHeight(activity));
        // The adapted size is a smaller width and height pair that fits inside the screen; the
        // test pins the exact values.
        assertArrayEquals(new int[] {938, 1668}, H5Utils.getAdaptedScreenSize(activity));
    }

    @Test
    public void networkParamsDefaultToOrganic() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null network falls back to organic, and the url passed in comes back under the url
        // key.
        assertEquals("organic", H5Utils.buildNetworkParams(activity, null, "u1").get("network"));
        assertEquals("https://h5.example.com", H5Utils.buildPageParams(activity, "ads", "https://h5.example.com", "u1").get("url"));
        // Without an activity no parameter map is built.
        assertNull(H5Utils.buildPageParams(null, "ads", "https://h5.example.com", "u1"));
    }

    @Test
    public void decryptAesReadsBase64OfAesEcb() throws Exception {
        // The test encrypts with only the first 16 characters as the AES-128 key, so the rest of
        // the string plays no part. A key shorter than 16 characters gives null rather than an
        // exception.
        String key = "0123456789abcdef-rest-is-ignored";
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"));
        String content = Base64.getEncoder().encodeToString(cipher.doFinal("{\"url\":\"https://h5.example.com\"}".getBytes(StandardCharsets.UTF_8)));

        assertEquals("{\"url\":\"https://h5.example.com\"}", H5Utils.decryptAes(content, key));
        assertNull(H5Utils.decryptAes(content, "short"));
    }

    /**
     * Bridges the async callback to a future. A response completes it with the body; a failure
     * completes it with "failure " plus the exception message. count is the number of tries
     * allowed.
     */
    private CompletableFuture<String> post(int count) {
        final CompletableFuture<String> result = new CompletableFuture<>();
        H5Utils.postJsonAsync(server.url("/stats").toString(), Collections.<String, Object>singletonMap("puid", "u1"),
                Collections.singletonMap("X-Game", "demo"), 5000, count, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        result.complete("failure " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        result.complete(response.body().string());
                    }
                });
        return result;
    }

    @Test
    public void postJsonRetriesUntilAnswered() throws Exception {
        // A 500 and then a 200. The first try fails and the second returns the body, so exactly
        // two requests arrive even though three tries were allowed.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{\"ok\":true}"));
        assertEquals("{\"ok\":true}", post(3).get(10, TimeUnit.SECONDS));
        assertEquals(2, server.getRequestCount());
        // Discards the first request, so the checks below look at the retry, which must carry the
        // same JSON body and header.
        server.takeRequest();
        RecordedRequest request = server.takeRequest();
        assertEquals("{\"puid\":\"u1\"}", request.getBody().readUtf8());
        assertEquals("demo", request.getHeader("X-Game"));
    }

    @Test
    public void postJsonFailsAfterCountTries() throws Exception {
        // Three 500s are queued, but with count 2 only two requests are made and the third
        // response is never used. The callback's failure then reports the message unknown.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setResponseCode(500));
        }
        assertEquals("failure unknown", post(2).get(10, TimeUnit.SECONDS));
        assertEquals(2, server.getRequestCount());
    }
}
