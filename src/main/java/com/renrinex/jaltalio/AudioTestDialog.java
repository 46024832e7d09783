/*
 * Plays one of five numbered sounds at random and asks the user to tap the matching choice button.
 * onCreate loads the sound resource ids and binds the views. The play button picks answerIndex,
 * starts a MediaPlayer and enables the choices. A choice tap either reports success and dismisses,
 * or spends one of four attempts. Play and the choices are toggled as opposites, so each wrong
 * answer forces a fresh play with a new random answer. Outcomes leave the dialog only through the
 * ResultListener.
 */
package com.renrinex.jaltalio;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import app.jaltalio.ViewUtils;

import java.util.Random;

public class AudioTestDialog extends Dialog {

    /**
     * Raw sound resources indexed 0 to 4; index n belongs to choice button n+1.
     */
    int[] soundIds;
    /**
     * Null until the first play. The choice buttons stay disabled until then, so the comparisons
     * in choiceClickListener do not unbox a null in the normal flow.
     */
    Integer answerIndex;
    MediaPlayer player;
    LinearLayout choiceContainer;
    Animation shakeAnimation;
    Button choiceButton1;
    Button choiceButton2;
    Button choiceButton3;
    Button choiceButton4;
    Button choiceButton5;
    Button playButton;
    Button closeButton;
    /**
     * Starts at 4, so the fourth wrong answer reaches 0 and reports onOutOfAttempts.
     */
    Integer attemptsLeft = 4;
    public AudioTestDialog.ResultListener resultListener;
    /**
     * Created at the end of bindViews, so showHint works only once onCreate has run.
     */
    Handler handler;

    public AudioTestDialog(Context context, AudioTestDialog.ResultListener listener) {
        super(context);
        shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        resultListener = listener;
    }

    private void finishCorrect() {
        resultListener.onCorrect();
        dismiss();
    }

    private void onWrongAnswer() {
        // Worked example from 4: wrong answers show "3 attempts remaining", then "2 attempts
        // remaining", then the singular "1 attempt remaining". The fourth reaches case 0, which
        // only notifies the listener and neither shows a hint nor disables the choices.
        attemptsLeft--;
        switch (attemptsLeft) {
            case 0:
                resultListener.onOutOfAttempts();
                break;
            case 1:
                showHint("" + attemptsLeft.toString() + " attempt remaining");
                // Disabling the choices re-enables play, so the user must play again, which draws
                // a new random answer.
                setChoicesEnabled(false);
                choiceContainer.startAnimation(shakeAnimation);
                break;
            default:
                showHint("" + attemptsLeft.toString() + " attempts remaining");
                setChoicesEnabled(false);
                choiceContainer.startAnimation(shakeAnimation);
        }
    }

    private int randomInt(int min, int max) {
        Random rand = new Random();
        // Inclusive on both ends: randomInt(0, 4) calls nextInt(5) and yields 0 to 4.
        return rand.nextInt((max - min) + 1) + min;
    }

    private void setChoicesEnabled(boolean enabled) {
        // Play is always set to the opposite of the choices; every direct child of choiceContainer
        // gets the new state.
        playButton.setEnabled(!enabled);
        for (int i = 0; i < choiceContainer.getChildCount(); i++) {
            choiceContainer.getChildAt(i).setEnabled(enabled);
        }
    }

    private Runnable resetHintRunnable = new Runnable() {
        @Override
        public void run() {
            showPlayPrompt();
        }
    };

    void showHint(String message) {
        playButton.setText(message);
        playButton.setBackgroundResource(R.drawable.audio_hint_background);
        // After 2000 ms resetHintRunnable calls showPlayPrompt, which puts the prompt text back on
        // the play button.
        handler.postDelayed(resetHintRunnable, 2000);
    }

    void loadSoundIds() {
        soundIds = new int[]{R.raw.one, R.raw.two, R.raw.three, R.raw.four, R.raw.five};
    }

    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only notifies the listener; this class does not dismiss the dialog here.
            resultListener.onClose();
        }
    };

    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A new random answer on every tap, so replaying after a wrong answer can change which
            // button is correct.
            answerIndex = randomInt(0, 4);
            player = MediaPlayer.create(getContext(), soundIds[answerIndex]);
            // Each sound's player is released once it has played.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
            // The choices become tappable only now, after answerIndex has been set.
            setChoicesEnabled(true);
        }
    };

    View.OnClickListener choiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Boolean correct = false;
            // Buttons 1 to 5 map to answerIndex 0 to 4. Any other view id leaves correct false and
            // counts as a wrong answer.
            switch (v.getId()) {
                case R.id.audiotest_choice_1:
                    if (answerIndex == 0) {
                        correct = true;
                    }
                    break;
                case R.id.audiotest_choice_2:
                    if (answerIndex == 1) {
                        correct = true;
                    }
                    break;
                case R.id.audiotest_choice_3:
                    if (answerIndex == 2) {
                        correct = true;
                    }
                    break;
                case R.id.audiotest_choice_4:
                    if (answerIndex == 3) {
                        correct = true;
                    }
                    break;
                case R.id.audiotest_choice_5:
                    if (answerIndex == 4) {
                        correct = true;
                    }
                    break;
            }
            if (correct) {
                finishCorrect();
            } else {
                onWrongAnswer();
            }
        }
    };

    void showPlayPrompt() {
        // The icon string resource comes first and is drawn by the Font Awesome typeface set on
        // the next line.
        String prompt = getContext().getResources().getString(R.string.fa_play_circle) + "   Play Test Number";
        playButton.setTypeface(ViewUtils.getFontAwesomeTypeface(getContext()));
        playButton.setText(prompt);
    }

    void bindViews() {
        choiceContainer = findViewById(R.id.choice_container);
        choiceButton1 = findViewById(R.id.audiotest_choice_1);
        choiceButton2 = findViewById(R.id.audiotest_choice_2);
        choiceButton3 = findViewById(R.id.audiotest_choice_3);
        choiceButton4 = findViewById(R.id.audiotest_choice_4);
        choiceButton5 = findViewById(R.id.audiotest_choice_5);
        playButton = findViewById(R.id.audiotest_play_button);
        closeButton = findViewById(R.id.audiotest_close_button);

        choiceButton1.setOnClickListener(choiceClickListener);
        choiceButton2.setOnClickListener(choiceClickListener);
        choiceButton3.setOnClickListener(choiceClickListener);
        choiceButton4.setOnClickListener(choiceClickListener);
        choiceButton5.setOnClickListener(choiceClickListener);
        playButton.setOnClickListener(playClickListener);
        closeButton.setOnClickListener(closeClickListener);
        // Starting state: prompt shown, play enabled, choices disabled until a sound is played.
        showPlayPrompt();
        setChoicesEnabled(false);
        handler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView for the window feature to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.audio_test_dialog);
        setCanceledOnTouchOutside(false);
        // Neither back nor an outside tap closes the dialog; within this class only finishCorrect
        // dismisses it.
        setCancelable(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        loadSoundIds();
        // bindViews relies on the layout from setContentView for its findViewById calls.
        bindViews();
    }

    /**
     * One callback per outcome; only onCorrect is followed by a dismiss inside this class.
     */
    public interface ResultListener {
        void onCorrect();

        void onOutOfAttempts();

        void onClose();
    }
}
