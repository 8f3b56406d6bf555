/*
 * Gates payment and query calls behind a one-time setup. init checks the key and class names, then
 * runs doInit on the main thread, which loads the native library and records progress in
 * CurrentStep. pay, query and debugFunction each ask getErrDesc, which turns CurrentStep and Met
 * into an error message or null. Only on null does invoke call the reflective Method held in Met
 * with a numeric selector (1 pay, 2 query, 5 debug) and the packed arguments. Callers see failures
 * through their listener's fail with code 10005, or as a null result and a log line.
 */
package c.b;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

public class BP {
private volatile static String AppKey;
    
    /**
     * Held as Object and cast to Method in invoke; a null value at the finished step is reported
     * by getErrDesc as a serious error.
     */
    private volatile static Object Met;

    private static float PAY_SDK_V=11;
    
    private static final int Err_Init = 10005;
    
    /**
     * Progress marker read by getErrDesc: 0 means init never ran, 1 is set as loading starts and
     * is kept if loading succeeds or throws an UnknownError, 2 means loading failed, and 100 means
     * finished; any other value is reported with its number.
     */
    private volatile static int CurrentStep = 0;
    
    private static final int FinishStep = 100;
    
    public final static void init(String appkey) {
        if (TextUtils.isEmpty(appkey)) {
            throw new IllegalArgumentException("AppKey不能为空");
        }
        // Rejects the call when any of the three classes no longer has its exact expected name.
        if (!(BP.class.getName().equals("c.b.BP"))
                || !(PListener.class.getName().equals("c.b.PListener"))
                || !(QListener.class.getName().equals("c.b.QListener"))) {
            throw new IllegalArgumentException("请不要混淆c.b.*");
        }
        // getDeclaredMethod throws NoSuchMethodException when PListener no longer declares
        // orderId(String); the catch turns that, and anything else thrown in this block, into the
        // same IllegalArgumentException.
        try {
            // 反混淆
            PListener.class.getDeclaredMethod("orderId", String.class);
            // Only calls made while CurrentStep is still 0 store the key and schedule loading;
            // once loading has started, later calls change nothing.
            if (CurrentStep <= 0) {
                AppKey = appkey;
                Runnable init = new Runnable() {
                    @Override
                    public void run() {
                        doInit();
                    }
                };
                // Runs inline on the main thread; from any other thread it is posted, so init
                // returns before loading happens and an immediate pay can still see step 0.
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    init.run();
                } else {
                    new Handler(Looper.getMainLooper()).post(init);
                }
            }
        } catch (Throwable ignore) {
            throw new IllegalArgumentException("请不要混淆c.b.*");
        }
    }

    /**
     * Synchronized and re-checking CurrentStep, so when two init calls each posted a runnable
     * before either ran, the library is loaded only once.
     */
    private synchronized static final void doInit() {
        if (CurrentStep <= 0) {
            try {
                // Set before loadLibrary so that any later call sees loading as already started.
                CurrentStep = 1;
                System.loadLibrary("bmobwpay");
            } catch (Throwable e) {
                // An UnknownError leaves the step at 1, which getErrDesc reports as unfinished
                // with type 1 instead of as a load failure.
                if (!(e instanceof UnknownError)) {
                    CurrentStep = 2;
                }
                Log.e("BmobPay", e.getMessage());
                e.printStackTrace();
            }

        }

    }

    /**
     * 支付
     * 
     * @param title
     *            订单标题
     * @param descript
     *            订单描述
     * @param amount
     *            订单金额
     * @param payByAli
     *            支付方式，true表示通过支付宝支付，false表示通过微信支付
     * @param listener
     *            支付监听器
     */

    public final static void pay(String title, String descript, double amount,boolean payByAli, PListener listener) {

        // A null listener makes the call a no-op, since there is nowhere to report. An amount of
        // zero passes; only negatives fail with 10003.
        if (listener == null) {

        } else if (amount < 0) {
            listener.fail(10003, "money cannot be less than 0");
        } else {
            // Checked here so a failure reaches the listener; invoke checks again but only logs.
            String errDesc = getErrDesc();
            if (errDesc == null)
                invoke(1, new Object[] { title, descript, amount, payByAli,listener });
            else
                listener.fail(Err_Init, errDesc);
        }
    }

    /**
     * 查询支付结果
     * 
     * @param orderId
     *            订单id
     * @param listener
     *            查询结果的监听器
     */
    public final static void query(String orderId, QListener listener) {
        if (listener == null) {
            return;
        } else if (TextUtils.isEmpty(orderId)) {
            listener.fail(5277, "order id cannot be null");
        } else {
            String errDesc = getErrDesc();
            if (errDesc == null)
                invoke(2, new Object[] { orderId, listener });
            else
                listener.fail(Err_Init, errDesc);
        }

    }

    /**
     * 检测宿主App版本是否更新
     */
    public final static boolean isAppUpToDate(Context context,
            final String packageName, final int versionCode) {
        // Returns true only on an exact versionCode match; a missing package or a null context is
        // caught and yields false.
        boolean isLatest = false;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            isLatest = info.versionCode == versionCode;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return isLatest;
    }

    private final static Object invoke(int selector, Object[] params) {

        Object result = null;
        String errDesc = getErrDesc();
        if (errDesc == null) {
            try {
                // Calls a static method (null receiver) with two arguments, the selector and the
                // parameter array; any exception, including one thrown by the target, is logged
                // and gives null.
                result = ((Method) Met).invoke(null,
                        new Object[] { selector, params });
            } catch (Throwable e) {
                Log.e("BmobPay", e.getMessage());
            }
        } else
            Log.e("BmobPay", errDesc);
        return result;

    }
    
    /**
     * 调试功能,切勿调用
     */
    public final static Object debugFunction(String type,Object... args) {
        // Prepends type to args, so ("x", a, b) becomes [x, a, b], and sends it with selector 5.
        Object[] os = new Object[args.length+1];
        os[0] = type;
        System.arraycopy(args, 0, os, 1, args.length);
        return invoke(5, os);
    }
    
    private final static String getErrDesc() {
        String errDesc = null;
        // At the finished step the only error is a missing Met; any other step yields a message
        // naming it.
        if (CurrentStep == FinishStep) {
            if (Met == null)
                errDesc = "发生了严重错误，请汇报给客服人员";
        } else {
            switch (CurrentStep) {
                case 0:
                    errDesc = "未调用初始化方法";
                    break;
                case 2:
                    errDesc = "so文件加载失败，请检查项目结构或混淆规则，并观察Logcat";
                    break;
                default:
                    StringBuilder sb = new StringBuilder();
                    sb.append("初始化尚未结束或失败,");
                    sb.append("错误类型:" + CurrentStep);
                    errDesc = sb.toString();
                    break;
            }
        }
        return errDesc;
    }
    
    /**
     * 获取支付SDK版本号
     */
    public final static float getPaySdkVersion(){
    	return PAY_SDK_V;
    }
    
    
    
}
