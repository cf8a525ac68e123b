/*
 * Sends phrase add, update, delete and sync requests and, when a reply succeeds, applies the
 * server's data to PhraseDao. onResult chooses the local step by the action string: sync replaces
 * the stored phrases with the returned list, while add, update and delete insert, update or remove
 * one phrase built from the reply's datas object. Errors from parsing or storing are caught and
 * printed, and sendResult is called for every reply with the raw result.
 */
package app.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.dao.PhraseDao;
import app.model2.Phrase;
import app.net.result.HttpResult;
import app.net.result.ResultCallback;
import app.net.result.ResultDispatcher;

public class PhraseHttpInterface extends ResultDispatcher implements ResultCallback{

	public PhraseHttpInterface(Context context, Handler handler, int action) {
		super(context, handler, action);
	}
	
	public void deletePhrase(int phraseId){
		try {
			ApiRequest request = new ApiRequest("act=phrase&op=del_phrase",this,null);
			request.addParam("phrase_id", String.valueOf(phraseId));
			System.out.println("delphrase  phrase_id=="+phraseId);
			
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The phrase goes as one JSON string under phrase, with each field turned into text first.
	 * phraseId is not sent, and the stored copy is built from the reply in saveAddedPhrase.
	 */
	public void addPhrase(Phrase phrase){
		try {
			ApiRequest request = new ApiRequest("act=phrase&op=add_phrase",this,null);
			JSONObject j = new JSONObject();
			j.put("store_id",String.valueOf(phrase.storeId));
			j.put("member_id",String.valueOf(phrase.memberId));
			j.put("phrase_content",String.valueOf(phrase.phraseContent));
			request.addParam("phrase", j.toString());
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * The reply's datas must be an array; it replaces the local phrases as a whole.
	 */
	public void syncPhrases(int memberId){
		try {
			ApiRequest request = new ApiRequest("act=phrase&op=syn_phrase",this,null);
			request.addParam("member_id", String.valueOf(memberId));
			System.out.println("synphrase");
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResult(String action, Object obj, HttpResult result) {
		Bundle extras = new Bundle();
		
		try {
			if(result.isSuccess()){
				JSONObject o = result.getJson();
				// Sync reads datas as an array while the other actions read it as an object; a
				// missing or mismatched value throws and is caught below.
				if("act=phrase&op=syn_phrase" == action){
					saveSyncedPhrases(o.getJSONArray("datas"));
				}else if("act=phrase&op=del_phrase" == action){
					deletePhraseLocal(o.getJSONObject("datas"));
				}else if("act=phrase&op=add_phrase" == action){
					saveAddedPhrase(o.getJSONObject("datas"));
				}else if("act=phrase&op=update_phrase" == action){
					updatePhraseLocal(o.getJSONObject("datas"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		sendResult(extras,result);
	}
	
	/**
	 * Like addPhrase, but it also sends phrase_id; the local row is updated from the reply, not
	 * from this object.
	 */
	public void updatePhrase(Phrase phrase){
		try {
			ApiRequest request = new ApiRequest("act=phrase&op=update_phrase",this,null);
			JSONObject j = new JSONObject();
			j.put("store_id",String.valueOf(phrase.storeId));
			j.put("phrase_id", String.valueOf(phrase.phraseId));
			j.put("member_id",String.valueOf(phrase.memberId));
			j.put("phrase_content",String.valueOf(phrase.phraseContent));
			request.addParam("phrase", j.toString());
			System.out.println("update-phrase:"+j.toString());
			request.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * All entries are parsed into a list before replacePhrases runs, so a JSONException on one
	 * entry leaves the stored phrases untouched. A null array changes nothing.
	 */
	public void saveSyncedPhrases(JSONArray phrases){
		try {
			if(null != phrases){
				ArrayList<Phrase> ps = new ArrayList<Phrase>();
				PhraseDao phraseDao = PhraseDao.getInstance();
				for(int i=0;i<phrases.length();i++){
					JSONObject o = phrases.getJSONObject(i);
					ps.add(new Phrase(o));
				}
				phraseDao.replacePhrases(ps);
			}
		} catch (JSONException e) {
			System.out.println("同步短语返回数据错误！");
			e.printStackTrace();
		}
	}
	
	public void saveAddedPhrase(JSONObject phrase){
		try {
			Phrase p = new Phrase(phrase);
			PhraseDao phraseDao = PhraseDao.getInstance();
			phraseDao.insertPhrase(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Returns without deleting when the reply is null or its phrase_id is missing or JSON null.
	 */
	public void deletePhraseLocal(JSONObject phrase){
		try {
			if(null == phrase || phrase.isNull("phrase_id"))
				return;
			PhraseDao phraseDao = PhraseDao.getInstance();
			phraseDao.deletePhrase(phrase.getInt("phrase_id"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void updatePhraseLocal(JSONObject phrase){
		try {
			Phrase p = new Phrase(phrase);
			PhraseDao phraseDao = PhraseDao.getInstance();
			phraseDao.updatePhrase(p);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
