/*
 * Process-wide holder of the game's share callback. The nested holder class creates the one
 * instance on first use, and shareInstance returns it.
 */
package com.garnolia.h5.webview;

/**
 * 全屏WebView管理单例
 */
public class MixH5WebView {

    public static class InstanceHolder {
        public static final MixH5WebView instance = new MixH5WebView();
    }

    public static MixH5WebView shareInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 回调
     */
    public H5Callbacks.ShareCallback callback = null;

    public void setCallback(H5Callbacks.ShareCallback callback) {
        this.callback = callback;
    }
}
