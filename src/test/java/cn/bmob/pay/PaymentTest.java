/*
 * Exercises BP directly and through UnityHelper under Robolectric. Before each test, setUp starts
 * a UnityPlayerActivity and runs UnityHelper.init. install() registers fake packages with the
 * shadow package manager, and both listeners append every callback to got in arrival order.
 * UnityHelper results are read as log entries under the tag "Unity", formatted as
 * object.method(args). tearDown clears the backend's paid flag, so a test that sets it cannot
 * affect later ones. The tests cover amount parsing, a missing wallet app or plugin, order ids
 * passed from pay to query, and version checks.
 */
package cn.bmob.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import c.b.BP;
import c.b.PListener;
import c.b.PayBackend;
import c.b.QListener;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private static final String ALIPAY = "com.eg.android.AlipayGphone";
    private static final String WECHAT = "com.tencent.mm";
    private static final String PLUGIN = "com.bmob.app.sport";

    private Application app;
    /**
     * Shared by both listeners; JUnit makes a new instance per test, so each test starts with it
     * empty.
     */
    private final List<String> got = new ArrayList<String>();

    private final PListener payListener = new PListener() {
        public void unknow() {
            got.add("unknow");
        }

        public void succeed() {
            got.add("succeed");
        }

        public void orderId(String orderId) {
            got.add("orderId:" + orderId);
        }

        public void fail(int code, String reason) {
            got.add(code + ":" + reason);
        }
    };

    private final QListener queryListener = new QListener() {
        public void succeed(String msg) {
            got.add(msg);
        }

        public void fail(int code, String msg) {
            got.add(code + ":" + msg);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityHelper.init("app key");
    }

    @After
    public void tearDown() {
        PayBackend.setPaid(false);
    }

    /**
     * versionCode matters only to isAppUpToDate; the other tests pass 1.
     */
    private void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** What reached the game object, in order. */
    private static List<String> delivered() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static String orderIdIn(String message) {
        // Takes the text between the first '(' and the last character: "Shop.OnPay_OrderId(42)"
        // gives "42".
        return message.substring(message.indexOf('(') + 1, message.length() - 1);
    }

    @Test
    public void initRejectsAnEmptyKey() {
        // An empty key throws rather than reporting through a listener.
        assertThrows(IllegalArgumentException.class, () -> BP.init(""));
    }

    @Test
    public void payAndQueryReachTheBackendAfterInit() {
        install(PLUGIN, 1);
        BP.pay("sword", "a sword", 6, true, payListener);
        // The backend first reports the new order id, then fails with 10010 because nothing was
        // paid.
        assertEquals(2, got.size());
        assertTrue(got.get(0).startsWith("orderId:"));
        assertEquals("10010:not paid", got.get(1));
        String orderId = got.get(0).substring("orderId:".length());

        BP.query(orderId, queryListener);
        assertEquals("NOTPAY", got.get(2));
    }

    @Test
    public void aNegativeAmountNeverReachesTheBackend() {
        install(PLUGIN, 1);
        // Counting the orders before and after proves that -0.01 is refused before any order is
        // made.
        int orders = ((List<?>) BP.debugFunction("orders")).size();
        BP.pay("sword", "a sword", -0.01, true, payListener);
        assertEquals("[10003:money cannot be less than 0]", got.toString());
        assertEquals(orders, ((List<?>) BP.debugFunction("orders")).size());
    }

    @Test
    public void queryRules() {
        // An empty id fails with 5277 and an unknown one with 10011, in that order.
        BP.query("", queryListener);
        BP.query("no such order", queryListener);
        assertEquals("[5277:order id cannot be null, 10011:not found]", got.toString());
    }

    @Test
    public void unityPayWithABadAmount() {
        // The amount "abc" cannot be parsed, so only the -4 failure reaches Shop; nothing else is
        // logged.
        UnityHelper.pay("sword", "a sword", "abc", "0", "Shop");
        assertEquals("[Shop.OnPay_Fail(-4:金额格式错误)]", delivered().toString());
    }

    @Test
    public void unityPayWithoutTheWalletAppSendsToTheStore() {
        // No packages are installed, so channel "0" fails with -1 and opens the store page for
        // ALIPAY.
        UnityHelper.pay("sword", "a sword", "6", "0", "Shop");
        assertEquals("[Shop.OnPay_Fail(-1:请安装支付宝客户端)]", delivered().toString());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + ALIPAY, store.getDataString());
    }

    @Test
    public void unityPayWithoutThePluginInstallsItFromItsAsset() throws Exception {
        // WECHAT is present but PLUGIN is not, so channel "1" fails with -3.
        install(WECHAT, 1);
        UnityHelper.pay("sword", "a sword", "6", "1", "Shop");
        assertEquals(1, delivered().size());
        assertTrue(delivered().get(0).startsWith("Shop.OnPay_Fail(-3:监测到你尚未安装支付插件"));

        // The asset bp.db must be copied unchanged into files/bp.db.apk.
        File apk = new File(app.getFilesDir(), "bp.db.apk");
        try (InputStream asset = app.getAssets().open("bp.db")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(apk.toPath()));
        }
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // From Android 7 on, the installer gets a content URI that it may read, not a file URI.
        assertEquals("content", installer.getData().getScheme());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver goes through PluginFileProvider.openFile and must
        // yield the copied bytes.
        try (InputStream read = app.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), read.readAllBytes());
        }
    }

    @Test
    public void unityPayAndQuery() {
        install(ALIPAY, 1);
        install(PLUGIN, 1);
        // With ALIPAY and PLUGIN installed, the pay reaches the backend: an order id, then 10010.
        UnityHelper.pay("sword", "a sword", "6", "0", "Shop");
        List<String> messages = delivered();
        assertEquals(2, messages.size());
        assertTrue(messages.get(0).startsWith("Shop.OnPay_OrderId("));
        assertEquals("Shop.OnPay_Fail(10010:not paid)", messages.get(1));

        // The real id answers NOTPAY and the unknown one answers not found; they land at indexes 2
        // and 3 after the two pay messages.
        UnityHelper.query(orderIdIn(messages.get(0)), "Shop");
        UnityHelper.query("no such order", "Shop");
        assertEquals("Shop.OnQuery_Succeed(NOTPAY)", delivered().get(2));
        assertEquals("Shop.OnQuery_Fail(10011:not found)", delivered().get(3));
    }

    @Test
    public void unityPaySucceedsOnceThePaymentGoesThrough() {
        install(WECHAT, 1);
        install(PLUGIN, 1);
        // A paid backend turns the second message into a success with empty parentheses.
        PayBackend.setPaid(true);
        UnityHelper.pay("sword", "a sword", "6", "1", "Shop");
        assertTrue(delivered().get(0).startsWith("Shop.OnPay_OrderId("));
        assertEquals("Shop.OnPay_Succeed()", delivered().get(1));
    }

    @Test
    public void isAppUpToDateNeedsTheExactVersion() {
        // Version 7 is installed: asking for 7 passes, 8 fails, and a package that is missing
        // fails.
        install("com.example.host", 7);
        assertTrue(BP.isAppUpToDate(app, "com.example.host", 7));
        assertFalse(BP.isAppUpToDate(app, "com.example.host", 8));
        assertFalse(BP.isAppUpToDate(app, "com.example.missing", 7));
    }

    @Test
    public void debugFunctionListsTheOrdersMade() {
        install(PLUGIN, 1);
        BP.pay("sword", "a sword", 6, true, payListener);
        List<?> orders = (List<?>) BP.debugFunction("orders");
        assertTrue(orders.contains(got.get(0).substring("orderId:".length())));
        // Delta 0 requires exactly 11.
        assertEquals(11f, BP.getPaySdkVersion(), 0f);
    }
}
