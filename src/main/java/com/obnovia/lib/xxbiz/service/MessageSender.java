/*
 * Sends push messages through a PushHttpInterface created once per instance with no handler and
 * mode 0.
 */
package com.obnovia.lib.xxbiz.service;

import android.content.Context;

import app.net.PushHttpInterface;

public class MessageSender {
	private PushHttpInterface sender;

	public MessageSender(Context context){
		sender = new PushHttpInterface(context, null, 0);
	}
	public void sendPushMessage(String message){
		sender.sendPushMessage(message);
	}
}
