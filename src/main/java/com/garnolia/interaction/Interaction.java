package com.garnolia.interaction;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

/**
 * Answers the game by Unity messages.
 */
public class Interaction {

    private static Gson gson = new Gson();

    /**
     * A String is sent as it is, anything else as JSON.
     */
    public static void Call(String gameObject, String method, Object params) {
        String message = params instanceof String ? (String) params : gson.toJson(params);
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }

    public static void Succ(CSBean bean, String msg) {
        Call(bean.gameObject, bean.succMethod, msg);
    }

    /**
     * Sends {"code":code,"msg":msg} to the success method.
     */
    public static void Succ(CSBean bean, String msg, int code) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("msg", msg);
        Call(bean.gameObject, bean.succMethod, json.toString());
    }

    public static void Fail(CSBean bean, String json) {
        Call(bean.gameObject, bean.failMethod, json);
    }
}
