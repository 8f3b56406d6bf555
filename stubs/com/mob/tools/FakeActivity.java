// Stand-in for the outside library's FakeActivity (no registry serves it): a page that is a plain
// object, shown inside a FakeActivityHost activity that hands it its lifecycle, permission results
// and key events. When the page finishes, its result receiver's onResult gets what setResult set.
package com.mob.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.HashMap;

public class FakeActivity {

    static final HashMap<String, FakeActivity> pages = new HashMap<String, FakeActivity>();

    protected Activity activity;
    private FakeActivity resultReceiver;
    private HashMap<String, Object> result;

    public void onCreate() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

    public void onResult(HashMap<String, Object> data) {
    }

    public void show(Context context, Intent intent) {
        showForResult(context, intent, null);
    }

    public void showForResult(Context context, Intent intent, FakeActivity resultReceiver) {
        this.resultReceiver = resultReceiver;
        Intent i = intent == null ? new Intent() : intent;
        i.setClass(context, FakeActivityHost.class);
        String key = String.valueOf(System.identityHashCode(this));
        pages.put(key, this);
        i.putExtra(FakeActivityHost.PAGE, key);
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
    }

    public Context getContext() {
        return activity;
    }

    public void requestPortraitOrientation() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void requestPermissions(String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public void runOnUIThread(Runnable r, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMillis);
    }

    public void setResult(HashMap<String, Object> result) {
        this.result = result;
    }

    public void finish() {
        activity.finish();
    }

    /** Called by the host when it finishes. */
    void onFinish() {
        if (resultReceiver != null) {
            resultReceiver.onResult(result);
        }
    }
}
