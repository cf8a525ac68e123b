package com.obnovia.xunxin.biz.qqcg.alipay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Builds and signs the order string of Alipay's mobile payment (mobile.securitypay.pay). The
 * merchant account (partner, sellerEmail) and the RSA private key come from the server reply of the
 * payment request; nothing is kept in the app.
 */
public final class AlipaySigner {

	/** Merchant id (PID) from the server. */
	public static String partner = "";
	/** Seller account from the server. */
	public static String sellerEmail = "";
	/** PKCS#8 RSA private key, base64, from the server. */
	public static String privateKey = "";

	private AlipaySigner() {
	}

	/**
	 * The order string: out trade number, subject, body, total fee in yuan and the url the server is
	 * notified at, each value in double quotes, joined by "&".
	 */
	public static String buildOrder(String outTradeNo, String subject, String body, String totalFee, String notifyUrl) {
		StringBuilder sb = new StringBuilder();
		sb.append("partner=\"").append(partner).append("\"");
		sb.append("&seller_id=\"").append(sellerEmail).append("\"");
		sb.append("&out_trade_no=\"").append(outTradeNo).append("\"");
		sb.append("&subject=\"").append(subject).append("\"");
		sb.append("&body=\"").append(body).append("\"");
		sb.append("&total_fee=\"").append(totalFee).append("\"");
		sb.append("&notify_url=\"").append(notifyUrl).append("\"");
		sb.append("&service=\"mobile.securitypay.pay\"");
		sb.append("&payment_type=\"1\"");
		sb.append("&_input_charset=\"utf-8\"");
		sb.append("&it_b_pay=\"30m\"");
		sb.append("&return_url=\"m.alipay.com\"");
		return sb.toString();
	}

	/** SHA1-with-RSA signature of the content with {@link #privateKey}, base64; null if the key is unusable. */
	public static String sign(String content) {
		try {
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(spec);
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The sign type parameter appended after the signature. */
	public static String getSignType() {
		return "sign_type=\"RSA\"";
	}
}
