package AccuServerBase;

// An online-order platform handler: the core passes on order status changes and notices from the cloud.
public interface OnlineOrdersHandlerBase {
    /**
     * ServerCore passes 2 for a status of Accept and 0 for any other.
     */
    boolean setOrderStatus(int statusCode, String orderId);

    void orderNotice(String notice);
}
