/*
 * Gathers device and app details (real screen size, Android ID, package name and version) into
 * parameter maps for web pages and network requests, decrypts Base64 AES text with a key string,
 * and posts JSON asynchronously through OkHttp with retries. Both parameter builders call
 * getAdaptedScreenSize, so the width and height they report are a 375x667 multiple rather than raw
 * pixels. postJsonAsync calls itself from its own callbacks with a smaller count, so each attempt
 * uses a fresh client and request until the count runs out.
 */
package com.garnolia.h5.webview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 工具类
 */
public class H5Utils {

    /**
     * 日志标签
     */
    public static final String TAG = String.format("%s-Utils", "TalkSDK");

    /**
     * 获取适配屏幕
     */
    public static int[] getAdaptedScreenSize(Context context) {
        // Reads the real display size, system bars included, then tries the scales from largest to
        // smallest and returns the first 375x667 multiple that fits both sides; for example,
        // 1080x2340 fails every scale from 5.0 to 3.0 (3.0 needs 1125 wide) and takes 2.5, giving
        // 938x1668 because Math.round(937.5) is 938.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);
        int[] size = new int[] {displayMetrics.widthPixels, displayMetrics.heightPixels};
        float[] scales = new float[] {5.0f, 4.5f, 4.0f, 3.5f, 3.0f, 2.5f, 2.0f, 1.5f, 1.0f, 0.5f};
        for (float w : scales) {
            int width = Math.round(375 * w);
            int height = Math.round(667 * w);
            if (size[0] >= width && size[1] >= height) {
                Log.i(TAG, String.format("adapter screen immob: %f;", w));
                return new int[] {width, height};
            }
        }
        // Reached only when the display is narrower than 188 or shorter than 334 pixels, the 0.5
        // step; the base size is then returned even though it is larger than the screen.
        Log.i(TAG, String.format("adapter screen immob: %f;", 1.0f));
        return new int[] {375, 667};
    }

    public static int getScreenWidth(Context context) {
        // Returns the raw real-metrics width in pixels, not the adapted size.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * android id
     */
    public static String getAndroidId(Context context) {
        // Settings.Secure.getString returns null when the setting is absent, so callers may
        // receive null.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 构建网页参数
     */
    public static Map<String, Object> buildPageParams(Activity activity, String network, String url, String userId) {
        // With no activity, null is returned instead of a map, so callers must check for it.
        if (activity == null) {
            return null;
        }
        // Width and height come from the adapted 375x667 multiple, not from the raw display
        // pixels.
        int[] size = H5Utils.getAdaptedScreenSize(activity);
        Map<String, Object> params = new HashMap<>(6);
        String pn = activity.getPackageName();
        params.put("pn", pn);
        params.put("platform", "android");
        String version;
        try {
            // This is the version name of the app's own package; if the lookup fails, the literal
            // "unknow" is used, so a version entry is always put.
            version = activity.getPackageManager().getPackageInfo(pn, 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            version = "unknow";
        }
        params.put("version", version);
        params.put("width", size[0]);
        params.put("height", size[1]);
        // network, url and userId are stored as given, null included.
        params.put("network_name", network);
        params.put("url", url);
        params.put("puid", userId);
        return params;
    }

    /**
     * 构建网络参数
     */
    public static Map<String, Object> buildNetworkParams(Activity activity, String network, String userId) {
        if (activity == null) {
            return null;
        }
        // Unlike buildPageParams, a null network becomes "organic" and is stored under "network"
        // rather than "network_name", and no url entry is added.
        if (network == null) {
            network = "organic";
        }
        int[] size = H5Utils.getAdaptedScreenSize(activity);
        Map<String, Object> params = new HashMap<>(6);
        String pn = activity.getPackageName();
        params.put("pn", pn);
        params.put("platform", "android");
        String version;
        try {
            version = activity.getPackageManager().getPackageInfo(pn, 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            version = "unknow";
        }
        params.put("version", version);
        params.put("network", network);
        params.put("width", size[0]);
        params.put("height", size[1]);
        params.put("puid", userId);
        return params;
    }

    public H5Utils() {
        new OkHttpClient();
    }

    public static class InstanceHolder {
        public static final H5Utils instance = new H5Utils();
    }

    public static H5Utils instance = InstanceHolder.instance;

    /**
     * 对得到的加密进行解密， 加密算法：AES->BASE64(AES(data))
     */
    public static String decryptAes(String content, String secretKey){
         try {
            // Only the first 16 characters are used, which gives a 128-bit key when they are
            // single-byte characters; a shorter key returns null, and a null key throws inside the
            // try and also yields null.
            if (secretKey.length() < 16) {
                Log.e(TAG, "secret key is null or less 16");
                return null;
            }
             byte[] raw = secretKey.substring(0, 16).getBytes("utf-8");
             SecretKeySpec secretKeySpec = new SecretKeySpec(raw, "AES");
             // Any failure in provider lookup, Base64 decoding or padding lands in the catch, and
             // the method returns null.
             Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
             cipher.init(Cipher.DECRYPT_MODE, secretKeySpec); // 初始化
             byte[] cryped = Base64.decode(content.getBytes("utf-8"), Base64.DEFAULT); // 开始进行base64解码
             byte[] decryptResult = cipher.doFinal(cryped);
             return new String(decryptResult, "utf-8");
         } catch (Exception ex) {
            Log.e(TAG, "decryption failure: ", ex);
            return null;
         }
    }

    /**
     * <p>异步获取Json数据</p>
     * @param url 请求URL
     * @param params POST参数
     * @param headers 请求头
     * @param timeout 超时
     * @param count 重复次数
     * @param cb 回调
     */
    public static void postJsonAsync(final String url,
                                     Map<String, Object> params,
                                     final Map<String, String> headers,
                                     long timeout,
                                     int count,
                                     final Callback cb) {

        // A count of zero or less sends nothing and never calls cb.
        if (count <= 0) return;
        // Null params become an empty map, so the body is "{}"; the same map is passed to every
        // retry.
        final Map<String, Object> safeParams = params == null? new HashMap<String, Object>(0): params;
        final int nextRepeatCount = count - 1;
        // 请求体
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        final String content = new JSONObject(safeParams).toString();
        Log.i(TAG, String.format("post params: %s;", content));
        RequestBody body;
        try {
            // 兼容 create(MediaType, String) 与 create(String, MediaType) 两种签名
            body = (RequestBody) RequestBody.class.getMethod("create", MediaType.class, String.class).invoke(null, JSON, content);
        } catch (Exception e) {
            // The second overload is tried only after the first lookup or call throws; if both
            // fail, cb gets onFailure with a null Call and nothing is sent.
            try {
                body = (RequestBody) RequestBody.class.getMethod("create", String.class, MediaType.class).invoke(null, content, JSON);
            } catch (Exception e1) {
                Log.e(TAG, "doPostAsync failed:", e1);
                cb.onFailure(null, new IOException(e1.getMessage()));
                return;
            }
        }

        // 请求Builder
        Request.Builder requestBuilder = new Request.Builder().url(url).post(body);

        // 请求头
        for (Map.Entry<String, String> header: headers.entrySet()) {
            // headers is used without a null check, so callers pass an empty map when there are
            // none; addHeader keeps repeated names rather than replacing them.
            requestBuilder.addHeader(header.getKey(), header.getValue());
        }

        // 请求超时时间
        OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
        // Each attempt builds a new client whose whole-call timeout is timeout milliseconds;
        // enqueue runs these callbacks on OkHttp worker threads, not on the caller's thread.
        client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, String.format("request %s failure[%s], try to retry", url, e.getMessage()));
                // For example, a count of 3 allows up to three attempts; after the third failure
                // nextRepeatCount is 0, and cb receives that attempt's Call and exception.
                if (nextRepeatCount > 0) {
                    postJsonAsync(url, safeParams, headers, timeout, nextRepeatCount, cb);
                } else {
                    cb.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx response is closed before the retry, so cb only ever receives
                // successful responses and is then responsible for closing them.
                if (!response.isSuccessful()) {
                    response.close();
                    Log.e(TAG, String.format("request %s failure[unknown], try to retry", url));
                    if (nextRepeatCount > 0) {
                        postJsonAsync(url, safeParams, headers, timeout, nextRepeatCount, cb);
                    } else {
                        // The last non-2xx attempt reaches cb as an IOException with the message
                        // "unknown"; the status code is not passed on.
                        cb.onFailure(call, new IOException("unknown"));
                    }
                    return;
                }
                cb.onResponse(call, response);
            }
        });
    }
}
