/*
 * Acts as the positive button of the mode-0 confirmation dialog: it opens the suggestion's screen
 * through the adapter held by the click listener, then closes the dialog.
 */
package com.obnovia.xunxin.biz.qqcg.adapter;

import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.ConfirmDialog.DialogButtonListener;

class AdviseDialogCallback implements DialogButtonListener{
	final AdviseClickListener clickListener;
	final ConfirmDialog dialog;	
	
	AdviseDialogCallback(final AdviseClickListener cl, final ConfirmDialog dialog) {
		this.clickListener = cl;
		this.dialog = dialog;
	}

	@Override
	public void onClick() {
		clickListener.adapter.openAdvise(clickListener.advise);
		dialog.dismiss();
	}
}
