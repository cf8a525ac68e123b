/*
 * Sends a web page link to WeChat as a share request. shareWebpage first rejects a null URL, a
 * missing WeChat app or an SDK level below Build.MIN_SDK_INT. It then builds a message with an
 * optional title, description and JPEG thumbnail, sets the target scene, re-checks the app and
 * version, and sends. Each failure path hides the given view and shows a toast. The result of the
 * send itself comes back through WXEntryActivity, not here.
 */
package com.obnovia.xunxin.biz.qqcg.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WXShareHelper {

	/**
	 * Makes a transaction id from the type followed by the current time in milliseconds. A null
	 * type gives the time alone. For example, type "img" gives "img" followed by that number.
	 */
	private static String buildTransaction(final String type) {  
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();  
    }
	
	/**
	 * scene 0 sends to a chat and any other value to Timeline. Whenever the share cannot go out,
	 * shareview is hidden and a toast explains why.
	 */
	public static void shareWebpage(Context context,String webUrl, View shareview,String title,String description,Bitmap img,int scene){
		
		String alertMsg = "";
		if(webUrl == null){
			shareview.setVisibility(View.GONE);//隐藏分享按钮
			alertMsg = "url地址为空，无法分享";
			Toast.makeText(context, alertMsg, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// A new API handle is created and registered on every call; nothing is cached between
		// shares.
		IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");
		
		if (!api.isWXAppInstalled()) {//判断是否安装微信
			shareview.setVisibility(View.GONE);//隐藏分享按钮
			alertMsg = "您还没有安装微信,暂不支持此功能!";
			Toast.makeText(context, alertMsg, Toast.LENGTH_SHORT).show();
			return;
        }		
		if (api.getWXAppSupportAPI() < Build.MIN_SDK_INT) {//判断微信版本是否支持
			shareview.setVisibility(View.GONE);//隐藏分享按钮
			alertMsg = "你安装的微信版本不支持当前API";
			Toast.makeText(context, alertMsg, Toast.LENGTH_SHORT).show();
			return;
		}
		// 初始化一个WXWebpageObject对象
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = webUrl;
 
		WXMediaMessage msg = new WXMediaMessage(webpage);
		
		if(title!=null){
			msg.title = title;
		}
		if(description!=null){
			msg.description = description;
		}
		
		//防止缩略图过大，无法分享，压缩到要求的大小
		if(img != null){
			// The bitmap is scaled to exactly 150×150, whatever its aspect ratio.
			Bitmap thumb = Bitmap.createScaledBitmap(img, 150, 150, true);
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        int quality = 100; 
		    thumb.compress(Bitmap.CompressFormat.JPEG, quality, baos); 
		    // Tries qualities 100, 95, … down to 5, twenty encodes in all, until the output is at
		    // most 20 KB (20480 bytes). If even quality 5 is too large, quality falls to 0. The
		    // stream has already been reset by then, so the loop breaks with the stream empty.
		    while (baos.toByteArray().length > 20 * 1024) {   
		        baos.reset();
		        quality = quality - 5;
		        if(quality < 5){
		        	break;
		        }
		        thumb.compress(Bitmap.CompressFormat.JPEG, quality, baos);//这里控制压缩大小在20kb以下
		    }
		    // An empty stream, left by the break above, means no thumbnail is attached rather than
		    // an empty one.
		    if(baos.toByteArray().length != 0){
	        	msg.thumbData = baos.toByteArray();
	        }
		}		
	    
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("");
		req.message = msg;
		req.scene = scene==0? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		// 调用api接口发送数据到微信
		if (!api.isWXAppInstalled()) {//判断是否安装微信
			shareview.setVisibility(View.GONE);//隐藏分享按钮
			alertMsg = "您还没有安装微信,无法使用此功能!";
        }else if (api.getWXAppSupportAPI() >= Build.MIN_SDK_INT) {//判断微信版本是否支持
        	api.sendReq(req);
        }else{
			shareview.setVisibility(View.GONE);//隐藏分享按钮
			alertMsg = "你安装的微信版本太低，不支持此功能";
       }
        
 
		// alertMsg stays empty on the path that sends, so a toast appears only when the second
		// check fails.
		if(alertMsg.length() > 0){
			Toast.makeText(context, alertMsg, Toast.LENGTH_SHORT).show();	
		}		
	}

}
