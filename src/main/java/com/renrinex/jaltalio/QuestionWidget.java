/*
 * Holds the per-question state that sections share: host activity, form, question, container,
 * image view and the views that locking toggles. refresh applies locked in two ways. It enables
 * each view in enableViews exactly when locked is false. It then sets the container to half alpha
 * when the widget is locked and the question has no answer options, and to full alpha otherwise.
 * showImage loads the captured photo from CameraImageActivity's static Uri and path. The load is
 * posted to the image view, so it runs after the view reports its measured size.
 */
package com.renrinex.jaltalio;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import app.jaltalio.ImageLoader;
import app.model.Jaltalio;
import app.model.Question;
import app.ui.Callback;

import java.util.ArrayList;
import java.util.List;

class QuestionWidget {
    AppCompatActivity activity;
    Jaltalio form;
    Question question;
    boolean locked;
    boolean imageLoaded;
    LinearLayout container;
    ImageView imageView;

    Callback onShown;
    Callback onHidden;

    /**
     * This is a raw list, and each entry must be a View or the cast in updateEnabled fails.
     */
    List enableViews;

    QuestionWidget(AppCompatActivity activity, Jaltalio form, Question question) {
        this.activity = activity;
        this.form = form;
        this.question = question;
        locked = false;
        imageLoaded = false;
        enableViews = new ArrayList();
    }

    private void refreshAlpha() {
        updateEnabled();
        if (locked && !question.hasAnswerOptions()) {
            container.setAlpha(0.5f);
        } else  {
            container.setAlpha(1.0f);
        }
    }


    private void updateEnabled() {
        for (int j = 0; j < enableViews.size(); j++) {
            ((View)enableViews.get(j)).setEnabled(!locked);
        }
    }

    public Callback getOnShown() {
        return onShown;
    }

    public Callback getOnHidden() {
        return onHidden;
    }

    public boolean hasOnShown() {
        return onShown != null;
    }

    public boolean hasOnHidden() {
        return onHidden != null;
    }

    public void showImage() {
        imageView.post(new Runnable() {
            @Override
            public void run() {
                Bitmap b = ImageLoader.loadBitmap(
                    activity,
                    CameraImageActivity.imageUri,
                    imageView.getWidth(),
                    imageView.getHeight(),
                        CameraImageActivity.imagePath);
                imageView.setImageBitmap(b);
            }
        });
        imageView.setVisibility(View.VISIBLE);
        // The flag is set at once, before the posted load has run.
        imageLoaded = true;
    }

    public void refresh() {
        updateEnabled();
        refreshAlpha();
    }

    public void setOnShown(Callback onShown) {
        this.onShown = onShown;
    }

    public void setOnHidden(Callback onHidden) {
        this.onHidden = onHidden;
    }

    /**
     * The activity is cast to AppCompatActivity, so the FragmentActivity passed in must be one.
     */
    QuestionWidget(FragmentActivity activity, Jaltalio form, Question question) {
        this.activity = (AppCompatActivity)activity;
        this.form = form;
        this.question = question;
        locked = false;
        imageLoaded = false;
        enableViews = new ArrayList();
    }
}
