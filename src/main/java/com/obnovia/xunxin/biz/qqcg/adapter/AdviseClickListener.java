/*
 * Handles a tap on a suggestion row's button and acts only while the item's version is 0. The
 * item's mode picks the response: 0 asks for confirmation and opens the screen through
 * AdviseDialogCallback, 1 opens it at once, 2 shows the message with a single dismiss button, and
 * any other mode only shows a toast.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import android.view.View;
import android.widget.Toast;

import app.model2.ReflectHolder;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.ConfirmDialog.DialogButtonListener;

class AdviseClickListener implements View.OnClickListener{
	final AdviseAdapter adapter;
	final ReflectHolder advise;
	
	AdviseClickListener(final AdviseAdapter adapter, final ReflectHolder advise) {
		this.adapter = adapter;
		this.advise = advise;
	}	

	@Override
	public void onClick(View v) {
		ConfirmDialog confirm = null;
		if (advise.version == 0) {
			switch (advise.mode) {
			case 0:
		  		confirm = new ConfirmDialog(adapter.context, "", 1);
		  		confirm.setMessage(advise.source);
		  		confirm.setPositiveButton(new AdviseDialogCallback(this, confirm), "去设置");
		  		confirm.setNegativeButton(new DialogButtonListener(){
					public void onClick() {
						// 暂不设置
					}					
				}, "取消");
				break;
			case 1:
				adapter.openAdvise(advise);				
				return;
			case 2:
		  		confirm = new ConfirmDialog(adapter.context, "", 1);
		  		confirm.setMessage(advise.source);
				final ConfirmDialog confirm2 = confirm;
				confirm2.setPositiveButton(new DialogButtonListener(){
					public void onClick() {
						// 确认
						confirm2.dismiss();
					}					
				}, "知道了");
				break;
			default:
				Toast.makeText(adapter.context, "已自动优化", Toast.LENGTH_SHORT).show();
				return;
			}			
			// Reached only from modes 0 and 2, the two branches that create a dialog.
			confirm.show();
		}
	}
}
