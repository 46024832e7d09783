/*
 * Contract for a question section: render into two containers, plus reset, lifecycle and
 * image-captured callbacks.
 */
package com.renrinex.jaltalio;

import android.widget.LinearLayout;

interface Section {

    void reset();

    void render(LinearLayout topContainer, LinearLayout questionContainer);

    void onPause();

    void onResume();

    void onDestroy();

    void onImageCaptured();
}
