/*
 * Mutable holder of four public int counters, with no logic.
 */
package com.garnolia.h5.webview;

public class PreloadProgress {

    public int totalCount;

    public int successCount;

    public int failCount;

    public int retryCount;
}
