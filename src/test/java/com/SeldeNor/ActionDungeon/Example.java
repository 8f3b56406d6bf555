/*
 * Runs the whole flow once for show. It fakes the host activity and the three packages that
 * payment checks for, then streams the log to standard output so every message to the game object
 * prints. It calls UnityHelper as the game's scripts would, then opens the login screen as its
 * caller would and grants whatever permission the screen asks for.
 */
package com.SeldeNor.ActionDungeon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import cn.bmob.pay.UnityHelper;
import cn.sharesdk.cmcc.utils.CmccCallback;
import cn.sharesdk.cmcc.verify.CmccAuthActivity;
import cn.sharesdk.cmcc.verify.LoginTest;

import com.mob.tools.FakeActivityHost;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (mvn -q test -Dtest=Example): does the host's part and calls the project as the
 * game's scripts and the login screen's caller do, printing each delivery to the game object.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Installed with the default versionCode 0, which these pay calls do not check.
        for (String name : new String[] { "com.eg.android.AlipayGphone", "com.tencent.mm",
                "com.bmob.app.sport" }) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Echoes every log entry, including those under the tag "Unity", to the console.
        ShadowLog.stream = System.out;

        UnityHelper.init("example app key");
        // An unparsable amount first, then a zero amount on channel "0", then 1 on channel "1".
        UnityHelper.pay("金币", "100 金币", "abc", "0", "Shop");
        UnityHelper.pay("金币", "100 金币", "0", "0", "Shop");
        UnityHelper.pay("钻石", "10 钻石", "1", "1", "Shop");
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
        // The second-to-last message is the last pay's order id, since a pay that reaches the
        // backend sends the id and then a result; the substring takes the text inside its
        // parentheses.
        String last = sent.get(sent.size() - 2).msg;
        UnityHelper.query(last.substring(last.indexOf('(') + 1, last.length() - 1), "Shop");

        CmccAuthActivity login = new CmccAuthActivity();
        login.setCredentials("example app id", "example app key");
        login.setCallback(new CmccCallback<String>() {
            public void complete(String parameter) {
                System.out.println("login complete: " + parameter);
            }

            public void error(Throwable t) {
                System.out.println("login error: " + t.getMessage());
            }

            public void cancel() {
                System.out.println("login cancelled");
            }
        });
        login.show(app, null);
        // The number is set after show but before the host is built, so the page can read it once
        // permission is granted.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setLine1Number("13812345678");
        Activity page = Robolectric.buildActivity(FakeActivityHost.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        String[] asked = shadowOf(page).getLastRequestedPermission().requestedPermissions;
        System.out.println("the login screen asks for " + String.join(", ", asked) + ": granted");
        shadowOf(app).grantPermissions(asked);
        // Request code 1, as in LoginTest's one-key test, with a single granted result.
        page.onRequestPermissionsResult(1, asked, new int[] { PackageManager.PERMISSION_GRANTED });
        // Reuses LoginTest's click; the callback prints the result to the console.
        LoginTest.click(page, "ssdk_cmcc_login_one_key");
    }
}
