package c.b;

/**
 * 查询监听器: answers a payment lookup with the order's state, or a code and a reason.
 */
public interface QListener {

    /**
     * msg is the order's state, such as NOTPAY for an unpaid order.
     */
    void succeed(String msg);

    void fail(int code, String msg);
}
