// Stand-in for the Unity engine's launcher activity: it only makes itself the player's current
// activity, as the engine does before the game's scripts run.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Unity's activity, this one creates and shows no player view.
        UnityPlayer.currentActivity = this;
    }
}
