package c.b;

/**
 * 支付监听器: the payment backend reports through it. BP.init checks that orderId(String) is
 * declared here.
 */
public interface PListener {

    /**
     * Called when the backend cannot tell whether the pay went through.
     */
    void unknow();

    void succeed();

    /**
     * In a pay that reaches the backend, this comes before succeed or fail, so the id can be
     * queried.
     */
    void orderId(String orderId);

    void fail(int code, String reason);
}
