package com.renrinex.jaltalio;

import android.content.DialogInterface;

/**
 * Back-press or outside-tap path for the message dialog. It follows the OK path, so cancelling
 * still marks an unread message read.
 */
class DialogCancelListener implements DialogInterface.OnCancelListener {
    final ListItemClickListener outer;
    final boolean unsatisfied;

    DialogCancelListener(ListItemClickListener outer, boolean unsatisfied) {
        this.outer = outer;
        this.unsatisfied = unsatisfied;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        boolean markRead = this.unsatisfied;
        ListItemClickListener listener = this.outer;
        ItemClickHelper.onMessageDismissed(markRead, dialog, listener.listView, listener.activity);
    }
}
