/*
 * Builds and starts one ApiRequest per income or ad-payment operation, each naming an action
 * string and passing this object as the result callback. The pay and company-pay calls add the
 * store name from StorePrefs and the user name from AppSettings to the caller's arguments, and all
 * but companyPay also add the user id. Every reply goes to onResult, which hands it with an empty
 * Bundle to the inherited sendResult; no reply is parsed or stored here.
 */
package app.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.broadcast.StorePrefs;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;
import com.obnovia.srv.im.settings.AppSettings;

public class IncomeHttpInterface extends ResultDispatcher implements ResultCallback{

	/**
	 * The context, handler and action code go straight to ResultDispatcher; this class keeps no
	 * state of its own.
	 */
	public IncomeHttpInterface(Context context, Handler handler, int action) {
		super(context, handler, action);
	}
	
	public void queryIncome(){
		try {
			ApiRequest request = new ApiRequest("act=income&op=query",this,null);
			request.start();
		} catch (Exception e) {
			// Every method in this class follows this pattern: a failure while building or
			// starting a request is only printed, and the caller is not told.
			e.printStackTrace();
		}
	}
	/**
	 * The time is sent as its decimal text under income_time with no range check, so 0 or a
	 * negative value reaches the server as it is.
	 */
	public void getIncome(int time){
		try {
			ApiRequest request = new ApiRequest("act=income&op=getincome",this,null);
			request.addParam("income_time", String.valueOf(time));
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same shape as getIncome, but the value goes under finish_time, e.g. 0 is sent as "0".
	 */
	public void syncTrades(int t){
		try {
			ApiRequest request = new ApiRequest("act=income&op=synctrade",this,null);
			request.addParam("finish_time", String.valueOf(t));
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void queryUnput(){
		try {
			ApiRequest request = new ApiRequest("act=income&op=unput",this,null);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Merges the caller's order fields with the store name and the user id and name read at call
	 * time; money is passed through untouched, so its format is whatever the caller built.
	 */
	public void payWeixin(String productName,String businessNum,String money,int newGrade,int rechargeTime){
		try {
			ApiRequest request = new ApiRequest("act=income&op=wxpay",this,null);

	    	//商家门店名字
	    	String storeName = StorePrefs.getInstance().getStoreName();
	    	String memberName= AppSettings.getInstance().getUsername();
	    	int memberId= AppSettings.getInstance().getUserId();
			
	    	request.addParam("store_name", storeName);
	    	request.addParam("member_id", String.valueOf(memberId));
	    	request.addParam("member_name", memberName);
			request.addParam("product_name", productName);
			request.addParam("out_trade_no", businessNum);
			request.addParam("total_fee", money);
			request.addParam("newgrade", String.valueOf(newGrade));
			request.addParam("recharge_time", String.valueOf(rechargeTime));
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Uses the same out_trade_no key that payWeixin sends businessNum under, so that value
	 * identifies the payment to look up.
	 */
	public void queryWxPay(String out_trade_no){
		try {
			ApiRequest request = new ApiRequest("act=income&op=wxpayquest",this,null);
			request.addParam("out_trade_no", out_trade_no);
			request.start();			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the same parameter set as payWeixin; only the op in the action string differs.
	 */
	public void payAlipay(String productName,String businessNum,String money,int newGrade,int rechargeTime){
		try {
			ApiRequest request = new ApiRequest("act=income&op=alipay",this,null);

	    	//商家门店名字
	    	String storeName = StorePrefs.getInstance().getStoreName();
	    	String memberName= AppSettings.getInstance().getUsername();
	    	int memberId= AppSettings.getInstance().getUserId();
			
	    	request.addParam("store_name", storeName);
	    	request.addParam("member_id", String.valueOf(memberId));
	    	request.addParam("member_name", memberName);
			request.addParam("product_name", productName);
			request.addParam("out_trade_no", businessNum);
			request.addParam("total_fee", money);
			request.addParam("newgrade", String.valueOf(newGrade));
			request.addParam("recharge_time", String.valueOf(rechargeTime));
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * type chooses the action: 0 selects the adpay wxpay op and any other value, such as 1 or -1,
	 * selects the adpay alipay op. Unlike the income pay calls it sends ad_id and no product name,
	 * grade or recharge time.
	 */
	public void payAd(int adId,String out_trade_no,String total_fee,int type){
		try {
			ApiRequest request = null;
			if(type==0)
				request = new ApiRequest("act=adpay&op=wxpay",this,null);
			else
				request = new ApiRequest("act=adpay&op=alipay",this,null);

	    	String storeName = StorePrefs.getInstance().getStoreName();
	    	String memberName= AppSettings.getInstance().getUsername();
	    	int memberId= AppSettings.getInstance().getUserId();
			
	    	request.addParam("ad_id", String.valueOf(adId));
	    	request.addParam("out_trade_no", out_trade_no);
			request.addParam("total_fee", total_fee);
			request.addParam("store_name", storeName);
	    	request.addParam("member_id", String.valueOf(memberId));
	    	request.addParam("member_name", memberName);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Counterpart of queryWxPay for the adpay action, matching on the out_trade_no sent by payAd.
	 */
	public void queryAdWxPay(String out_trade_no){
		try {
			ApiRequest request = new ApiRequest("act=adpay&op=wxpayquest",this,null);
			request.addParam("out_trade_no",out_trade_no);
			request.start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The code is forwarded as it is; nothing is stored locally when the reply arrives.
	 */
	public void bindWeixin(String code){
		try {
			ApiRequest request = new ApiRequest("act=income&op=bindwx",this,null);
			request.addParam("code", code);
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Fixes adId at 0, so companyPayDefault(2, 1) still sends ad_id "0" because cashKind is 1.
	 */
	public void companyPayDefault(int mtype,int cashKind){
		companyPay(mtype, cashKind, 0);
	}
	
	/**
	 * Sends store and member name but, unlike the pay calls, no member id.
	 */
	public void companyPay(int mtype,int cashKind,int adId){
		try {
			ApiRequest request = new ApiRequest("act=income&op=companypay",this,null);
			String storeName = StorePrefs.getInstance().getStoreName();
			String menberName = AppSettings.getInstance().getUsername();
			request.addParam("store_name", storeName);
			request.addParam("member_name", menberName);
			request.addParam("mtype", String.valueOf(mtype));
			request.addParam("cash_kind", String.valueOf(cashKind));
			// ad_id is added only when cashKind is exactly 1; for any other kind the adId argument
			// is ignored.
			if(cashKind==1)
				request.addParam("ad_id",String.valueOf(adId));
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Ignores action and obj: every reply, successful or not, is forwarded the same way.
	 */
	@Override
	public void onResult(String action, Object obj, HttpResult result) {
		Bundle extras = new Bundle();		
		sendResult(extras, result);		
	}

}
