/*
 * Positive-button action of the delete confirmation: removes the group at the owner's index from
 * its list, closes the dialog, reports an empty result, then closes the edit popup.
 */
package com.obnovia.xunxin.biz.qqcg.view.popup;

import com.obnovia.lib.view.ConfirmDialog;

class DeleteConfirmListener implements ConfirmDialog.DialogButtonListener {
    final DeleteSpecListener owner;
    final ConfirmDialog dialog;

    DeleteConfirmListener(DeleteSpecListener owner, ConfirmDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick() {
        owner.items.remove(owner.index);
        dialog.dismiss();
        if (owner.callback != null) {
            owner.callback.onResult("");
        }
        owner.popup.popupWindow.dismiss();
    }
}
