/*
 * Holds one order as display-ready strings, fixed at construction and read through getters;
 * nothing here is parsed or checked. OrderListAdapter reads isCashOrder to add the cash label, and
 * reads refundStatus both to show or hide the refund tag and to report it on a tap. Because the
 * fields are final, a changed order means building a new OrderItem and handing the new list to the
 * adapter's setData.
 */
package com.obnovia.xunxin.biz.qqcg.activity.orderscan;

/**
 * One row of the scan-order and cashier-order lists. Amounts already carry the currency symbol.
 * refundStatus is "已退单" or ""; isCashOrder is "1" for a cash order, else "0" (or "").
 */
public class OrderItem {
    private final String orderId;
    private final String payName;
    private final String createTime;
    private final String memberName;
    private final String totalAmount;
    private final String platformDiscount;
    private final String receivable;
    private final String actualReceived;
    private final String refundStatus;
    private final String isCashOrder;

    public OrderItem(String orderId, String payName, String createTime, String memberName,
                     String totalAmount, String platformDiscount, String receivable,
                     String actualReceived, String refundStatus, String isCashOrder) {
        this.orderId = orderId;
        this.payName = payName;
        this.createTime = createTime;
        this.memberName = memberName;
        this.totalAmount = totalAmount;
        this.platformDiscount = platformDiscount;
        this.receivable = receivable;
        this.actualReceived = actualReceived;
        this.refundStatus = refundStatus;
        this.isCashOrder = isCashOrder;
    }

    public String getOrderId() { return orderId; }
    public String getPayName() { return payName; }
    public String getCreateTime() { return createTime; }
    public String getMemberName() { return memberName; }
    public String getTotalAmount() { return totalAmount; }
    public String getPlatformDiscount() { return platformDiscount; }
    public String getReceivable() { return receivable; }
    public String getActualReceived() { return actualReceived; }
    public String getRefundStatus() { return refundStatus; }
    public String getIsCashOrder() { return isCashOrder; }
}
