// Stand-in for Unity's player (com.unity3d.player.UnityPlayer), which is not to be had here:
// only the members the bridge uses. It logs each message instead of handing it to the game's scripts.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** Set by Unity's player to its running activity. */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(\"" + message + "\")");
    }
}
