// Stand-in for the Unity engine's player (the engine is not part of this project): it holds the
// current activity and writes each message meant for a game object to the Android log, tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        // Unity delivers this to the named game object; this stub only logs it.
        Log.i("Unity", object + "." + method + "(" + message + ")");
    }
}
