/*
 * Sends the code-library and qrcode requests and passes every reply on unchanged. Each request
 * method builds an ApiRequest from an act/op query, adds its parameters and starts it with this
 * object as the callback. onResult then hands the HttpResult to sendResult in an empty Bundle
 * without looking at the action, so the replies to all four requests take the same path.
 */
package app.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;

public class CodeHttpInterface extends ResultDispatcher implements ResultCallback {

    public CodeHttpInterface(Context context, Handler handler, int task) {
        super(context, handler, task);
    }


    public void loadCodeLibrary() {
        try {
            // A failure while building or starting a request is only printed, and this method
            // passes nothing to sendResult.
            ApiRequest request = new ApiRequest("act=code_library&op=getall", this, null);
            request.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void fetchQrcode(String content) {
        try {
            ApiRequest request = new ApiRequest("act=qrcode_buy&op=get_qrcode", this, null);
            request.addParam("content", content);
            request.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(String action, Object param, HttpResult result) {
        sendResult(new Bundle(), result);
    }

    /**
     * 通过扫描模块得到的条形码获得商品综合信息，包括名称，图片，品牌，规格等信息
     *
     * @param barcode 商品的条形码
     */
    public void fetchGoodsByBarcode(String barcode) {
        try {
            ApiRequest request = new ApiRequest("act=qrcode_buy&op=get_goods", this, null);
            request.addParam("barcode", barcode);
            request.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void receiveCode(String code) {
        try {
            ApiRequest request = new ApiRequest("act=code_library&op=receive", this, null);
            request.addParam("qrcode", code);
            request.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
