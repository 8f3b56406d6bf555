// Stand-in for the outside library's host activity of FakeActivity pages (no registry serves it).
package com.mob.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

public class FakeActivityHost extends Activity {

    static final String PAGE = "page";

    private FakeActivity page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = FakeActivity.pages.remove(getIntent().getStringExtra(PAGE));
        page.activity = this;
        page.onCreate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        page.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return page.onKeyEvent(event.getKeyCode(), event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        super.finish();
        page.onFinish();
    }
}
