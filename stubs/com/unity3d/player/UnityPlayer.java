// Stand-in for Unity's player. Unity is the host engine and is not rebuilt here.
package com.unity3d.player;

import android.util.Log;

/** Logs each message that would reach a game object, with tag "Unity". */
public final class UnityPlayer {

    private UnityPlayer() {}

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
