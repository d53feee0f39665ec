package com.dranemex.engine;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge between the Java components and the game. It keeps the current context and the
 * activity result handlers, and sends string callbacks to the game.
 */
public final class Native {

    private static Context sContext;
    private static final List<ActivityResultHandler> sHandlers = new ArrayList<>();

    private Native() {}

    /** The application hands itself in first; the main activity replaces it with itself. */
    public static void onCreate(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    public static void registerActivityResultHandler(ActivityResultHandler handler) {
        sHandlers.add(handler);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityResultHandler handler : sHandlers)
            handler.onActivityResult(requestCode, resultCode, data);
    }

    public static void doNativeStringCallback(String name, String str, int value) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("str", str);
            json.put("value", value);
        } catch (JSONException e) {
            Log.e("Unity", e.toString());
        }
        UnityPlayer.UnitySendMessage("Native", "OnNativeStringCallback", json.toString());
    }
}
