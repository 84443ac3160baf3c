package com.garnolia.interaction;

/**
 * Where the game wants an answer: the Unity game object and its success and fail methods.
 */
public class CSBean {

    public final String gameObject;
    public final String succMethod;
    public final String failMethod;

    public CSBean(String gameObject, String succMethod, String failMethod) {
        this.gameObject = gameObject;
        this.succMethod = succMethod;
        this.failMethod = failMethod;
    }
}
