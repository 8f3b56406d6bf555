/*
 * Calls pay and then query before any init and records every listener call in order into got. The
 * single expected string proves that each reported failure 10005 with the same message, and that
 * pay gave neither an order id nor success.
 */
package c.b;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** BP's state lasts as long as the JVM: surefire gives this class a JVM where init never ran. */
@RunWith(RobolectricTestRunner.class)
public class BeforeInitTest {

    @Test
    public void payAndQueryFailUntilInit() {
        final List<String> got = new ArrayList<String>();
        BP.pay("t", "d", 1, true, new PListener() {
            public void unknow() {
            }

            public void succeed() {
                got.add("succeed");
            }

            public void orderId(String orderId) {
                got.add("orderId");
            }

            public void fail(int code, String reason) {
                got.add(code + ":" + reason);
            }
        });
        BP.query("order", new QListener() {
            public void succeed(String msg) {
                got.add(msg);
            }

            public void fail(int code, String msg) {
                got.add(code + ":" + msg);
            }
        });
        // The order is pay's failure, then query's.
        assertEquals("[10005:未调用初始化方法, 10005:未调用初始化方法]", got.toString());
    }
}
