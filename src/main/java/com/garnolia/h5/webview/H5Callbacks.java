package com.garnolia.h5.webview;

/**
 * 回调定义
 */
public class H5Callbacks {

    /**
     * 游戏实现的回调
     */
    public interface ShareCallback {
    }
}
