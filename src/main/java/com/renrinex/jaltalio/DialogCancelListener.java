/*
 * Cancel handler for the inbox message dialog. It passes the unread flag, the dialog, and the
 * owning listener's list and activity to ItemClickHelper.onMessageDismissed.
 */
package com.renrinex.jaltalio;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
    final ListItemClickListener outer;
    final boolean unread;

    DialogCancelListener(ListItemClickListener outer, boolean unread) {
        this.outer = outer;
        this.unread = unread;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ItemClickHelper.onMessageDismissed(unread, dialog, outer.listView, outer.activity);
    }
}
