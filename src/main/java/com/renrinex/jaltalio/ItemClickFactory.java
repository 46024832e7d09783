/*
 * Supplies the click listener to attach to the list row at a given position.
 */
package com.renrinex.jaltalio;

import android.view.View;

interface ItemClickFactory {
    View.OnClickListener clickListenerFor(int position);
}
