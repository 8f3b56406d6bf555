// Stand-in for the outside library's SdkLog (no registry serves it): writes to the Android log.
package cn.sharesdk.framework.utils;

import android.util.Log;

public class SdkLog {

    private static final String TAG = "ShareSDK";
    private static final SdkLog instance = new SdkLog();

    public static SdkLog getInstance() {
        return instance;
    }

    public void d(Throwable t) {
        Log.d(TAG, String.valueOf(t.getMessage()), t);
    }

    public void i(Throwable t) {
        Log.i(TAG, String.valueOf(t.getMessage()), t);
    }
}
