/*
 * Closes the supplier search popup and passes the first entry of its filteredList, read when the
 * task runs, to the watcher's listener.
 */
package com.obnovia.stocktake.popup;

class DelayedSelectTask implements Runnable {
    final SearchTextWatcher watcher;

    DelayedSelectTask(SearchTextWatcher watcher) {

        this.watcher = watcher;

    }

    public void run() {
        watcher.popup.popupWindow.dismiss();

        if (watcher.listener != null) {
            watcher.listener.onSelect(watcher.popup.filteredList.get(0));
        }
    }
}
