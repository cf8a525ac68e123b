package com.obnovia.xunxin.biz.qqcg.view;

/**
 * One row of the income lists: a payment received (tradeType 1) or a withdrawal (2), with its
 * month for the month headers. amount is in cents; time in seconds.
 */
public class TradeRecord {
	public int tradeType;
	/** 0 paid with an order, 1 paid directly. */
	public int payType;
	/** Withdrawal state: 1 done. */
	public int state;
	public int time;
	public int month;
	public int amount;
	public String name = "";
	public String avatarUrl = "";
	public String orderNo = "";
	public String remark = "";
}
