// Stand-in for the MobSDK entry point (an outside library that no registry serves): it only hands
// out the application context.
package com.mob;

import android.app.ActivityThread;
import android.content.Context;

public class MobSDK {

    public static Context getContext() {
        return ActivityThread.currentApplication();
    }
}
