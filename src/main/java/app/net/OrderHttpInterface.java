/*
 * Sends order operations to the server (sync, delete, deliver, close, confirm, edit, cancel and
 * pickup or delivery-team queries) and, when a reply succeeds, mirrors the change into the local
 * OrderDao tables. Each request passes this object as its callback, and onResult picks the local
 * step by comparing the action with the same literals used to build the requests, then always ends
 * with sendResult. Order sync is paged: each page is written locally, its version is saved under
 * the "xxorder" key in VersionDao, and syncOrders is called again with that version while the
 * reply says hasmore. OrderBroadcaster.sendDownOrder is sent after each sync page and when a sync
 * fails.
 */
package app.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.broadcast.OrderBroadcaster;
import app.db.dao.OrderDao;
import app.db.dao.VersionDao;
import app.model2.Goods2;
import app.model2.Order;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;
import app.util.LogUtil;

public class OrderHttpInterface extends ResultDispatcher implements ResultCallback{

	public OrderHttpInterface(Context context, Handler handler, int action) {
		super(context, handler, action);
	}
	
	/**
	 * onResult passes the version from each successful page back into this method to fetch the
	 * next page.
	 */
	public void syncOrders(String version){
		try {
			ApiRequest request = new ApiRequest("act=order&op=syncdata",this,null);
			request.addParam("version", version);
			request.start();
		
			// 调试日志
            LogUtil.debug("订单同步日志",
                    new SimpleDateFormat(" MM-dd HH:mm:ss:SSS", Locale.getDefault()).format(System
                            .currentTimeMillis()) + "请求同步订单接口，版本号：" + version);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * orderIds is a single string, sent as it is. Unlike syncOrders there is no try/catch, so an
	 * exception while building or starting the request reaches the caller.
	 */
	public void deleteOrder(String orderIds){
		ApiRequest request = new ApiRequest("act=order&op=delete", this, null);
		request.addParam("orderId", orderIds);
		request.start();
	}
	
	/**
	 * Its reply takes the same deleteOrderLocal path as deleteOrder.
	 */
	public void deleteNoPayOrder(String orderIds){
		ApiRequest request = new ApiRequest("act=order&op=deleteNoPay", this, null);
		request.addParam("orderId", orderIds);
		request.start();
	}
	
	/**
	 * deliverNewOrder, deliverOrder and deliverWithWaybill all use the deliverynew op and differ
	 * only in their extra fields; each reply is applied by deliverOrderLocal.
	 */
	public void deliverNewOrder(int orderId,String courierTeamId,String pickupId){
		ApiRequest request = new ApiRequest("act=order&op=deliverynew", this, null);
		request.addParam("orderId", String.valueOf(orderId));
		request.addParam("courier_team_id", String.valueOf(courierTeamId));
		request.addParam("pickup_id", String.valueOf(pickupId));
		request.start();
	} 
	
	/**
	 * Sends only the order id, with no courier team, pickup or waybill.
	 */
	public void deliverOrder(int orderId){
		ApiRequest request = new ApiRequest("act=order&op=deliverynew", this, null);
		request.addParam("orderId", String.valueOf(orderId));
		request.start();
	}
	
	/**
	 * On success closeOrderLocal stores the close_reason and ordertime from the reply, not the
	 * reason passed here.
	 */
	public void closeOrder(int orderId,String reason){
		ApiRequest request = new ApiRequest("act=order&op=close",this,null);
		request.addParam("orderId", String.valueOf(orderId));
		request.addParam("close_reason", reason);
		request.start();
	}
	//同时更改订单数据库
	public void closeOrderByOwner(int orderId,String reason,String owner,String password){
		ApiRequest request = new ApiRequest("act=order&op=close",this,null);
		request.addParam("orderId", String.valueOf(orderId));
		request.addParam("close_reason", reason);
		request.addParam("owner", owner);
		request.addParam("adminpassword", password);
		request.start();
	}
	public void confirmOrder(int orderId){
		ApiRequest request = new ApiRequest("act=order&op=confirm",this,null);
		request.addParam("orderId", String.valueOf(orderId));
		request.start();
	}
	
	public void deliverWithWaybill(int orderId,String waybillNum){
		ApiRequest request= new ApiRequest("act=order&op=deliverynew", this, null);
		request.addParam("orderId", String.valueOf(orderId));
		request.addParam("waybill_num", waybillNum);
		request.start();		
	}
	
	/**
	 * onResult has no local step for this action; the reply only goes on to sendResult.
	 */
	public void queryPickup(){
		ApiRequest request = new ApiRequest("act=Pickup&op=queryPickup", this, null);
		request.start();
	}
	
	/**
	 * 查询配送团队
	 */
	public void queryDeliveryTeam(){
		ApiRequest request = new ApiRequest("act=Delivery&op=queryTeam", this, null);
		request.start();
	}	
	
	/**
	 * order.goods must not be null, because the for-each loop would throw, and nothing here
	 * catches that. The local order is not changed when the reply arrives.
	 */
	public void changeOrder(Order order){
		ApiRequest request = new ApiRequest("act=order&op=changeOrder", this, null);
		request.addParam("order_id",String.valueOf(order.orderId));
		request.addParam("order_membername",order.orderMemberName);
		request.addParam("order_membertel",order.orderMemberTel);
		request.addParam("address",order.address);
		request.addParam("totalprice",String.valueOf(order.totalPrice));
		request.addParam("gou_type",String.valueOf(order.gouType));
		request.addParam("reducemoney",String.valueOf(order.reduceMoney));
		JSONArray goodsArray = new JSONArray();
		for(Goods2 g:order.goods){
			// The new Goods2 serves only to call toBasicJson, which is given each item g to turn
			// into JSON.
			Goods2 goods = new Goods2();
			JSONObject content = goods.toBasicJson(g);
			goodsArray.put(content);			
		}
		request.addParam("order_content", goodsArray.toString());
		request.start();
	}
	
	/**
	 * 取消未付款订单
	 * @param orderId
	 */
	public void cancelNoPay(int orderId){
		// The reply is not applied locally; onResult only forwards it.
		ApiRequest request = new ApiRequest("act=order&op=CancelNoPay", this, null);
		request.addParam("orderId",String.valueOf(orderId));
		request.start();
	}
	
	/**
	 * fail starts true and becomes false only after a successful reply has been handled; it is
	 * used only for the sync action. For example, a failed sync reply skips the success block,
	 * keeps fail true and still gets one broadcast at the end.
	 */
	@Override
	public void onResult(String action, Object obj, HttpResult result) {
		Bundle extras = new Bundle();
		boolean fail = true;
		try{
		    if(result.isSuccess()){
		    	JSONObject o = result.getJson();
				// Every successful reply must carry a datas object; if it is missing, the
				// JSONException is caught below, and sendResult still runs.
				JSONObject d = o.getJSONObject("datas");
				if("act=order&op=syncdata" == action){
					// The page is written before its version is saved, so a page that throws while
					// parsing leaves the stored version unchanged.
					if(saveOrdersLocal(d)){
						String version = o.getString("version");
						
						// 调试日志
                        LogUtil.debug("订单同步日志",
                                new SimpleDateFormat(" MM-dd HH:mm:ss:SSS", Locale.getDefault())
                                        .format(System.currentTimeMillis()) + "数据插入本地成功，版本号："
                                        + version);
						
						VersionDao.getInstance().saveVersion("xxorder", version);
						// While hasmore is true the next page is requested with this page's
						// version, so a three-page sync makes three requests and three
						// sendDownOrder calls.
						if(o.getBoolean("hasmore")){
	    					OrderBroadcaster.getInstance().sendDownOrder();
							//有下一页
							syncOrders(version);
						}else{
							VersionDao.getInstance().saveVersion("xxorder", o.getString("version"));
							//没下一页
							OrderBroadcaster.getInstance().sendDownOrder();
														
						}
					}else{
						//插入数据库失败
						Log.v("OrderHttpInterface","插入数据库失败");
						OrderBroadcaster.getInstance().sendDownOrder();
					}
				}else if ("act=order&op=confirm" == action){
					if(!confirmOrderLocal(d)){
						Log.v("OrderHttpInterface","操作本地数据库失败");
					}
				}else if ("act=Order&op=setOrderCourier" == action){
					if(!setCourierLocal(d)){
						Log.v("OrderHttpInterface","操作本地数据库失败");
					}	
				}else if("act=order&op=deliverynew" == action){			
					if(!deliverOrderLocal(d))
						Log.v("OrderHttpInterface","操作本地数据库失败");
				}else if("act=order&op=close" == action){
					if(!closeOrderLocal(d))
						Log.v("OrderHttpInterface","操作本地数据库失败");
				}else if("act=order&op=delete" == action){
					if(!deleteOrderLocal(d))
						Log.v("OrderHttpInterface","操作本地数据库失败");
				}else if("act=order&op=deleteNoPay" == action){
					if(!deleteOrderLocal(d))					
						Log.v("OrderHttpInterface","操作本地数据库失败");					
				}
				fail = false;
			}	
			// If a reply carries code -1, a sync is marked failed even after the success block, so
			// the closing broadcast is also sent.
			if (-1 == result.code){
				if ("act=order&op=syncdata" == action){
					fail = true;
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
			if ("act=order&op=syncdata" == action){
				fail = true;
			}
		}catch(Exception e){
			e.printStackTrace();
			if ("act=order&op=syncdata" == action){
				fail = true;
			}
		}
		
		// A sync that ends with a failed result, code -1 or an exception gets one sendDownOrder
		// here; other actions never broadcast from this line.
		if(fail && "act=order&op=syncdata" == action)
			OrderBroadcaster.getInstance().sendDownOrder();
		
		// Runs for every action and outcome, always with an empty Bundle.
		sendResult(extras,result);
	}
	
	
	/**
	 * A missing order_id or ordertime throws JSONException; onResult catches it, so the local
	 * update is skipped.
	 */
	private boolean confirmOrderLocal(JSONObject d) throws JSONException{
		OrderDao dao = OrderDao.getInstance();
    	int orderId = d.getInt("order_id");
    	int orderTime = d.getInt("ordertime");
    	
		dao.updateState(orderId, orderTime,1);//状态变为已接单
    	return true;
	}
	/**
	 * Passes the whole reply object to OrderDao.updateCourier, which reads the fields itself.
	 */
	private boolean setCourierLocal(JSONObject d) throws JSONException{
		OrderDao dao = OrderDao.getInstance();
		dao.updateCourier(d);
		return true;
	}
	/**
	 * changestate from the reply becomes the new state and is_courier is read as text; all four
	 * keys must be present or the update is skipped.
	 */
	private boolean deliverOrderLocal(JSONObject d) throws JSONException{
		OrderDao orderDao = OrderDao.getInstance();		
		int orderId = d.getInt("order_id");
		int orderTime = d.getInt("ordertime");
		int result = d.getInt("changestate");
		String is_courier = d.getString("is_courier");
		
		orderDao.updateStateCourier(orderId, orderTime,result,is_courier);
		return true;
	}
	
	//关闭订单本地数据库操作
	private boolean closeOrderLocal(JSONObject d) throws JSONException{
		OrderDao orderDao = OrderDao.getInstance();
		int orderId = d.getInt("order_id");
		String reason = d.getString("close_reason");
		int orderTime = d.getInt("ordertime");
		int result = 3;
		
		orderDao.closeOrder(orderId,reason,orderTime,result);//状态变为关闭
		return true;
	}
	
	//删除订单
	private boolean deleteOrderLocal(JSONObject d)throws JSONException{
		// citems is a comma-separated string here, e.g. "3,7,9" gives three ids; an empty string
		// gives one empty id.
		String citems = d.getString("citems");
		String[] orderIds = citems.split(",");
		OrderDao orderDao = OrderDao.getInstance();
		orderDao.deleteOrders(orderIds);
		return true;
	}
	
	/**
	 * Deletes the ditems ids first and then saves the citems orders, so an order listed in both
	 * ends up saved. Both arrays must exist: a missing citems, or an entry that fails to parse,
	 * throws after the deletions are already done, and onResult treats the sync as failed.
	 */
	private boolean saveOrdersLocal(JSONObject d) throws JSONException{
		ArrayList<Order> orders = new ArrayList<Order>();
		OrderDao dao = OrderDao.getInstance();
		JSONArray delete = d.getJSONArray("ditems");
		String[] orderId = new String[delete.length()];
		for (int i = 0; i < delete.length(); i++) {
			orderId[i] = delete.getString(i);
		}	
		dao.deleteOrders(orderId);
		
		JSONArray addOrderArray = d.getJSONArray("citems");
		for (int i = 0; i < addOrderArray.length(); i++) {
			Order order = new Order(addOrderArray.getJSONObject(i));
			orders.add(order);
		}
		dao.saveOrders(orders);
		return true;
	}
}
