/*
 * Forwards phrase add, update, delete and sync calls to a PhraseHttpInterface client that is built
 * on first use from the context, handler and mode given at construction, then reused. The
 * one-argument constructor leaves handler null and mode 0. syncPhrases takes a member id, not a
 * version string like the other helpers' sync calls.
 */
package com.obnovia.lib.xxbiz.service;

import android.content.Context;
import android.os.Handler;

import app.model2.Phrase;
import app.net.PhraseHttpInterface;

public class OrderHelper {

	public Context context;
	public OrderHelper(Context context){
		this.context = context;
	}

	public OrderHelper(Context context, Handler handler, int what) {
		this.context = context;
		this.handler = handler;
		this.mode = what;
	}


	public PhraseHttpInterface client = null;
	private Handler handler = null;
	private int mode = 0;

	public void deletePhrase(int phraseId) {
		if (client == null) {
			client = new PhraseHttpInterface(context, handler, mode);
		}
		client.deletePhrase(phraseId);
	}

	public void addPhrase(Phrase phrase) {
		if (client == null) {
			client = new PhraseHttpInterface(context, handler, mode);
		}
		client.addPhrase(phrase);
	}

	public void syncPhrases(int memberId) {
		if (client == null) {
			client = new PhraseHttpInterface(context, handler, mode);
		}		
		client.syncPhrases(memberId);		
	}

	public void updatePhrase(Phrase phrase) {
		if (client == null) {
			client = new PhraseHttpInterface(context, handler, mode);
		}
		client.updatePhrase(phrase);
	}
}
