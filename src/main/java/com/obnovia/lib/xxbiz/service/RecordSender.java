package com.obnovia.lib.xxbiz.service;

import android.content.Context;
import android.os.Handler;

import app.model2.Order;
import app.net.OrderHttpInterface;

import java.util.List;

public class RecordSender {
	/**
	 * The context and client are static, so each constructor replaces the context for all
	 * instances.
	 */
	public static Context context;
	public static OrderHttpInterface client;
	public RecordSender(Context context){
		this.context = context;
	}
	/**
	 * Every request builds a fresh client with that call's handler and code, overwriting the
	 * static one.
	 */
	public static OrderHttpInterface getClient(Handler handler, int what){
		client = new OrderHttpInterface(context, handler,what);
		return client;
	}
	
	public void sendIndex(int index, Handler handler, int what){		
		getClient(handler, what).cancelNoPay(index);		
	}
	
	public void sendCode(int code, Handler handler, int what){		
		getClient(handler, what).confirmOrder(code);
	}
	public void sendDetail(int orderId, Handler handler, int what, String name, String company){		
		getClient(handler, what).deliverNewOrder(orderId,name,company);
	}
	public void sendNamed(int orderId, String name, Handler handler, int what){
		getClient(handler, what).closeOrder(orderId,name);
	}
	public void sendFull(int orderId, String status, String payName, String payAmount, Handler handler, int what){
		getClient(handler, what).closeOrderByOwner(orderId,status,payName,payAmount);
	}
	public void sendToClient(Handler handler, int what, String lines){		
		getClient(handler, what).syncOrders(lines);
	}
	
	public void sendText(String jsonArray){			
		// There is no handler, so this sync reports to no caller; sendToClient is the variant with
		// a handler.
		getClient(null, 0).syncOrders(jsonArray);
	}
	
	public void sendIds(List<Order> orderList, Handler handler, int what){
		// Order ids are joined with commas; for example, orders 3, 5 and 8 give "3,5,8". An empty
		// list yields an empty string.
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
	public void sendValue(int itemId, Handler handler, int what){
		getClient(handler, what).deleteNoPayOrder(String.valueOf(itemId));
	}
	public void sendPair(int orderId,String jsonArray,Handler handler, int what){
		getClient(handler, what).deliverWithWaybill(orderId,jsonArray);
	}
	public void sendTag(int sendShip, Handler handler, int what){
		// A single id goes through the same deleteOrder call as sendIds with a one-order list.
		getClient(handler, what).deleteOrder(String.valueOf(sendShip));
	}
	public void sendCount(int orderNumber, Handler handler, int what){
		getClient(handler, what).deliverOrder(orderNumber);
	}
}
