// Stand-in for the Java side of the native payment library bmobwpay (a billing service, not part
// of this project). stubs/native/bmobwpay.c hands dispatch to BP as Met. No money moves here:
// every order stays unpaid unless a test's own call has set the backend to paid.
package c.b;

import android.app.ActivityThread;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PayBackend {

    private static final int NOT_PAID = 10010;
    private static final int NOT_FOUND = 10011;

    private static final Map<String, String> orders = new LinkedHashMap<String, String>();
    private static boolean paid;

    /** For tests only. */
    public static void setPaid(boolean paid) {
        PayBackend.paid = paid;
    }

    /** 1 pay, 2 query, 5 debug, as BP.invoke numbers them. */
    public static Object dispatch(int selector, Object[] params) {
        switch (selector) {
            case 1:
                pay((PListener) params[4]);
                return null;
            case 2:
                query((String) params[0], (QListener) params[1]);
                return null;
            case 5:
                return "orders".equals(params[0]) ? new ArrayList<String>(orders.keySet()) : null;
            default:
                return null;
        }
    }

    private static void pay(PListener listener) {
        try {
            ActivityThread.currentApplication().getPackageManager()
                    .getPackageInfo("com.bmob.app.sport", 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.fail(-3, "pay plugin not installed");
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        orders.put(id, paid ? "SUCCESS" : "NOTPAY");
        listener.orderId(id);
        if (paid) {
            listener.succeed();
        } else {
            listener.fail(NOT_PAID, "not paid");
        }
    }

    private static void query(String orderId, QListener listener) {
        String state = orders.get(orderId);
        if (state == null) {
            listener.fail(NOT_FOUND, "not found");
        } else {
            listener.succeed(state);
        }
    }
}
