/*
 * EditText that intercepts paste: when the clipboard text parses as JSON into an ImMessage with a
 * non-zero type, the message goes to a handler, with what set to 2, instead of being inserted. The
 * handler field is static, so the one given to the handler-taking constructor is shared by every
 * instance, including those built with the other constructors.
 */
package com.obnovia.xunxin.biz.qqcg.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.obnovia.srv.messaging.ImMessage;

import org.json.JSONObject;

public class MyEditTextEx extends EditText {
	private Context context = null;
	private static Handler handler;

	public MyEditTextEx(Context context) {
		super(context);
		this.context = context;
	}

	public MyEditTextEx(Context context, Handler handler) {
		super(context);
		this.context = context;
		this.handler = handler;
	}



	public MyEditTextEx(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context = context;
	}

	@Override
	public void onEndBatchEdit() {
		this.invalidate();
		super.onEndBatchEdit();
	}

	/**
	 * Reads the first clip item as text; a missing clip, item or text yields an empty string,
	 * which skips the JSON path.
	 */
	@Override
	public boolean onTextContextMenuItem(int id) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = cm.getPrimaryClip();
		String copy_str = (clipData != null && clipData.getItemAt(0) != null && clipData.getItemAt(0).getText() != null)
				? clipData.getItemAt(0).getText().toString() : "";
		try{
			// A pasted JSON message is handed to the handler instead of being inserted as text
			if(id == android.R.id.paste && !TextUtils.isEmpty(copy_str)){
				// Text that is not JSON throws here, and the catch falls back to the normal menu
				// action, as any other exception in this block does.
				JSONObject jsonObject = new JSONObject(copy_str);
				ImMessage imMessage = new ImMessage(jsonObject);
				int type = imMessage.getType();
				if(type != 0){
					Message message = new Message();
					message.what = 2;
					message.obj = imMessage;
					handler.sendMessage(message);
					System.out.println("hello");
					return true;
				}
			}
		}catch (Exception e){
			return super.onTextContextMenuItem(id);
		}
		return super.onTextContextMenuItem(id);
	}
}
