package com.renrinex.jaltalio;

import android.widget.LinearLayout;

/**
 * Lifecycle of one question section. SectionFactory calls render once, right after creation.
 */
interface Section {

    void reset();

    void render(LinearLayout topContainer, LinearLayout questionContainer);

    void onShow();

    void onHide();

    void onSubmit();

    void onClear();
}
