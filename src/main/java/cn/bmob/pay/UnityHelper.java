/*
 * Bridges Unity script calls to the BP payment API and reports results back to a named Unity game
 * object through UnityPlayer.UnitySendMessage, with failures encoded as "code:reason". pay parses
 * the amount string and hands off to payNow. payNow first requires the Alipay or WeChat client to
 * be installed, then opens a launcher activity of another app and starts BP.pay. When BP reports
 * code -3, a bundled APK is copied from assets into private storage and the system installer is
 * opened. The current Unity activity serves as the Context for each step.
 */
package cn.bmob.pay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import c.b.BP;
import c.b.PListener;
import c.b.QListener;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class UnityHelper {

    /**
     * Method names invoked on the Unity game object by UnitySendMessage; the script side must
     * define methods with these names.
     */
    private static final String OnPay_Succeed = "OnPay_Succeed";
    private static final String OnPay_OrderId = "OnPay_OrderId";
    private static final String OnPay_Fail = "OnPay_Fail";
    private static final String OnQuery_Succeed = "OnQuery_Succeed";
    private static final String OnQuery_Fail = "OnQuery_Fail";

    /**
     * 初始化 Bmob 支付模块，需要指定一个合法的应用 Id
     *
     * @param applicationId Bmob Application Id
     */
    public static void init(String applicationId) {
        BP.init(applicationId);
    }

    /**
     * Depends on Unity's current activity; if it is null, checkPackageInstalled throws
     * NullPointerException because it does not catch that case.
     */
    private static Context getContext() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Check a package is installed
     */
    private static boolean checkPackageInstalled(final String packageName, String browserUrl) {
        Context context = getContext();
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            Uri uri;
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String url = "market://details?id=" + packageName;
                uri = Uri.parse(url);
                intent.setData(uri);
                context.startActivity(intent);
            } catch (Exception ee) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    uri = Uri.parse(browserUrl);
                    intent.setData(uri);
                    context.startActivity(intent);
                } catch (Exception eee) {

                }
            }

        }

        return installed;
    }

    private static void installBmobPayPlugin(String fileName) {
        Context context = getContext();

        try {
            InputStream is = context.getAssets().open(fileName);
            // The copy is named after the asset plus .apk, so bp.db becomes bp.db.apk under
            // getFilesDir(), replacing any earlier copy.
            File file = new File(context.getFilesDir(), fileName + ".apk");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            byte[] temp = new byte[1024];
            int i = 0;
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ((i = is.read(temp)) > 0) {
                fos.write(temp, 0, i);
            }
            fos.close();
            is.close();
            // Made world readable so the package installer can open a file in private storage
            // through a file URI, below Android 7; from 7 on it reads it through PluginFileProvider.
            file.setReadable(true, false);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK allows starting from this context outside an existing task; the read grant
            // lets the installer open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? PluginFileProvider.getUri(context, file) : Uri.parse("file://" + file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 支付
     *
     * @param trade_tag    订单标题
     * @param trade_body    订单描述
     * @param fee_money 订单金额
     * @param isAlipay  支付方式，"0"表示通过支付宝支付，其他表示通过微信支付
     * @param delegatedObject 支付回调对象
     */
    public static void pay(String trade_tag, String trade_body, String fee_money, String isAlipay, String delegatedObject) {
        // The 1.0 default is never used, since a parse failure returns right after sending -4.
        double money = 1.0d;
        try {
            // Accepts strings such as "12.5" or "1e2"; a null or malformed string throws, and that
            // is reported as code -4.
            money = Double.parseDouble(fee_money);
        } catch (Throwable e) {
            UnityPlayer.UnitySendMessage(delegatedObject, OnPay_Fail, "-4" + ":" + "金额格式错误");
            return;
        }
        // Only the exact string "0" selects Alipay; null, "1" or any other value selects WeChat.
        payNow(trade_tag, trade_body, money, TextUtils.equals("0", isAlipay), delegatedObject);
    }

    /**
     * 通过订单号查询支付状态
     *
     * @param orderId 订单id
     */
    public static void query(String orderId, final String delegatedObject) {
        // Results go to OnQuery_Succeed with the message, or to OnQuery_Fail as "code:msg", for
        // example "5277:order id cannot be null" for an empty id.
        BP.query(orderId, new QListener() {

            @Override
            public void succeed(String msg) {
                UnityPlayer.UnitySendMessage(delegatedObject, OnQuery_Succeed, msg);
            }

            @Override
            public void fail(int code, String msg) {
                UnityPlayer.UnitySendMessage(delegatedObject, OnQuery_Fail, code + ":" + msg);
            }

        });
    }

    public static void payNow(String trade_tag, String trade_body, double fee_money, boolean isAlipay, final String delegatedObject) {
        Context context = getContext();
        // A missing client sends -1 and returns before any payment call; by then
        // checkPackageInstalled has already opened a store or web page.
        if (isAlipay) {
            final String alipay = "https://www.alipay.com";
            if (!checkPackageInstalled("com.eg.android.AlipayGphone", alipay)) {
                UnityPlayer.UnitySendMessage(delegatedObject, OnPay_Fail, "-1" + ":" + "请安装支付宝客户端");
                return;
            }
        } else {
            final String weixin = "http://weixin.qq.com";
            if (!checkPackageInstalled("com.tencent.mm", weixin)) {
                UnityPlayer.UnitySendMessage(delegatedObject, OnPay_Fail, "-1" + ":" + "请安装微信客户端");
                return;
            }
        }

        // 启动 com.bmob.app.sport 中的 BmobActivity
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName cn = new ComponentName("com.bmob.app.sport", "com.bmob.app.sport.wxapi.BmobActivity");
            intent.setComponent(cn);
            context.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        BP.pay(trade_tag, trade_body, fee_money, isAlipay, new PListener() {

            // unknow sends nothing to Unity, so this outcome produces no message on the game
            // object.
            @Override
            public void unknow() {

            }

            @Override
            public void succeed() {
                UnityPlayer.UnitySendMessage(delegatedObject, OnPay_Succeed, "");
            }

            @Override
            public void orderId(String orderId) {
                UnityPlayer.UnitySendMessage(delegatedObject, OnPay_OrderId, orderId);
            }

            @Override
            public void fail(int code, String reason) {
                // code为-3意味着没有安装支付插件
                if (code == -3) {
                    UnityPlayer.UnitySendMessage(delegatedObject, OnPay_Fail, code + ":" + "监测到你尚未安装支付插件,无法进行支付,请先安装插件(已打包在本地,无流量消耗),安装结束后重新支付");
                    // The message is sent first and then the installer opens; as the message says,
                    // the user must pay again after installing.
                    installBmobPayPlugin("bp.db");
                } else {
                    UnityPlayer.UnitySendMessage(delegatedObject, OnPay_Fail, code + ":" + reason);
                }
            }

        });
    }

}
