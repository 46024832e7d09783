/*
 * OK-button handler for the inbox message dialog. Like the cancel handler, it forwards the unread
 * flag, the dialog, and the owning ListItemClickListener's list and activity to
 * ItemClickHelper.onMessageDismissed.
 */
package com.renrinex.jaltalio;

import android.content.DialogInterface;

class DialogPositiveListener implements DialogInterface.OnClickListener {
    final ListItemClickListener outer;
    final boolean unread;

    DialogPositiveListener(ListItemClickListener outer, boolean unread) {
        this.outer = outer;
        this.unread = unread;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ItemClickHelper.onMessageDismissed(unread, dialog, outer.listView, outer.activity);
    }
}
