/*
 * Submits credit records as JSON and requests credit syncs through CreditsHttpInterface. getClient
 * makes a fresh client on each call with that call's handler and what code, using the static
 * context shared by all instances.
 */
package com.obnovia.lib.xxbiz.service;

import android.content.Context;
import android.os.Handler;

import app.model2.CreditsRecord;
import app.net.CreditsHttpInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreSubmitter {
	public static Context context;
	public static CreditsHttpInterface client;

	public ScoreSubmitter(Context context){
		this.context = context;
	}
	public static CreditsHttpInterface getClient(Handler handler, int what){
		client = new CreditsHttpInterface(context, handler,what);
		return client;
	}
	
	/**
	 * Member, transaction, score, reason and password go into one JSON object. A JSONException is
	 * printed, and the partly filled object is still sent.
	 */
	public void submitScore(CreditsRecord credits, String password, Handler handler, int what){
		JSONObject jsonRecord = new JSONObject();
		try {
			jsonRecord.put("mid", credits.memberId);
			jsonRecord.put("tid", credits.transactionId);
			jsonRecord.put("score", credits.score);
			jsonRecord.put("give_reason", credits.reason);
			jsonRecord.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getClient(handler, what).addCredits(jsonRecord.toString());
	}
	
	public void requestCreditsSync(String version){
		getClient(null, 0).requestCreditsSync(version);
	}
}
