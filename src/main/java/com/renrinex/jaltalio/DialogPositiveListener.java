package com.renrinex.jaltalio;

import android.content.DialogInterface;

/**
 * OK path for the message dialog. It marks the message read only if it was unread when tapped.
 */
class DialogPositiveListener implements DialogInterface.OnClickListener {
    final ListItemClickListener outer;
    final boolean unsatisfied;

    DialogPositiveListener(ListItemClickListener outer, boolean unsatisfied) {
        this.outer = outer;
        this.unsatisfied = unsatisfied;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean markRead = this.unsatisfied;
        ListItemClickListener listener = this.outer;
        ItemClickHelper.onMessageDismissed(markRead, dialog, listener.listView, listener.activity);
    }
}
