/*
 * Sends order actions such as confirming, delivering, closing, cancelling and deleting through
 * OrderHttpInterface. Each call goes through getClient, which builds a new client from the static
 * context with that call's handler and what code, and stores it in the static client field.
 * Because the context is static, the one assigned most recently is used by every later request
 * from any instance.
 */
package com.obnovia.lib.xxbiz.service;

import android.content.Context;
import android.os.Handler;

import app.model2.Order;
import app.net.OrderHttpInterface;

import java.util.List;

public class RecordSender {
	public static Context context;
	public static OrderHttpInterface client;
	public RecordSender(Context context){
		this.context = context;
	}
	public static OrderHttpInterface getClient(Handler handler, int what){
		client = new OrderHttpInterface(context, handler,what);
		return client;
	}
	
	public void cancelNoPay(int orderId, Handler handler, int what){		
		getClient(handler, what).cancelNoPay(orderId);		
	}
	
	public void confirmOrder(int orderId, Handler handler, int what){		
		getClient(handler, what).confirmOrder(orderId);
	}
	/**
	 * courierTeamId and pickupId follow the order id in that order.
	 */
	public void deliverNewOrder(int orderId, Handler handler, int what, String courierTeamId, String pickupId){		
		getClient(handler, what).deliverNewOrder(orderId,courierTeamId,pickupId);
	}
	public void closeOrder(int orderId, String reason, Handler handler, int what){
		getClient(handler, what).closeOrder(orderId,reason);
	}
	/**
	 * Owner and password are passed through unchanged with the reason.
	 */
	public void closeOrderByOwner(int orderId, String reason, String owner, String password, Handler handler, int what){
		getClient(handler, what).closeOrderByOwner(orderId,reason,owner,password);
	}
	public void syncOrders(Handler handler, int what, String version){		
		getClient(handler, what).syncOrders(version);
	}
	
	public void syncOrders(String version){			
		// There is no handler, so this sync reports to no caller; the other syncOrders is the variant with
		// a handler.
		getClient(null, 0).syncOrders(version);
	}
	
	/**
	 * Joins order ids with commas, so orders 7 and 9 give "7,9"; an empty list sends an empty
	 * string.
	 */
	public void deleteOrders(List<Order> orderList, Handler handler, int what){
		String orderIdsStr = "";
		for(int index=0;index<orderList.size();index++){
			if (index < orderList.size() - 1) {				
				orderIdsStr = orderIdsStr + String.valueOf(orderList.get(index).orderId) + ",";
			} else if (index == orderList.size() - 1) {
				orderIdsStr = orderIdsStr + String.valueOf(orderList.get(index).orderId);
			}
		}
		getClient(handler, what).deleteOrder(orderIdsStr);
	}
	/**
	 * Unlike deleteOrder, this goes through the client's own deleteNoPayOrder, with the id as a
	 * string.
	 */
	public void deleteNoPayOrder(int orderId, Handler handler, int what){
		getClient(handler, what).deleteNoPayOrder(String.valueOf(orderId));
	}
	public void deliverWithWaybill(int orderId,String waybillNum,Handler handler, int what){
		getClient(handler, what).deliverWithWaybill(orderId,waybillNum);
	}
	public void deleteOrder(int orderId, Handler handler, int what){
		// A single id goes through the same deleteOrder call as deleteOrders with a one-order list.
		getClient(handler, what).deleteOrder(String.valueOf(orderId));
	}
	public void deliverOrder(int orderId, Handler handler, int what){
		getClient(handler, what).deliverOrder(orderId);
	}
}
