/*
 * Declares a contract for receiving a content layout and supplying a submit button.
 */
package com.renrinex.jaltalio;

import android.widget.Button;
import android.widget.LinearLayout;

interface ContentHost {
    void attachContent(LinearLayout layout);

    Button getSubmitButton();
}
