/*
 * Builds the views for one question: it formats the question body with clickable links, adds an
 * image, video or audio view when the question has routing, and offers builders for answer rows
 * (text, image, checkbox, image comparison, slider, expandable list) that subclasses call. Shared
 * state lives in the QuestionWidget given to the constructor. The media views set its locked flag
 * while playback must finish, then clear it and call refresh when playback ends or fails. render
 * stores questionLayout, which the fullscreen toggle later uses, and onPause, onResume and
 * onDestroy stop, re-prepare and release the players. Checked or unchecked styling for each answer
 * goes through applyCheckedState, which picks a style by the view's class.
 */
package com.renrinex.jaltalio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui.Callback;
import app.model.Jaltalio;
import app.model.Choice;
import app.model.ChoiceSelection;
import app.model.Question;
import player.TrackSelectionDialog;
import app.jaltalio.JaltalioLog;
import app.jaltalio.DialogDismisser;
import app.jaltalio.ViewUtils;
import com.renrinex.jaltalio.dialog.MessageDialogFragment;

/**
 * Subclasses supply the submit button and take the answer container through the two abstract
 * methods, both of which render uses.
 */
abstract class QuestionDisplayBuilder implements Section {
  /**
   * Shared widget state: this class writes its locked and container fields, calls refresh, and
   * registers show and hide callbacks on it.
   */
  final QuestionWidget state;
  final androidx.appcompat.app.AppCompatActivity activity;
  final Question questionData;
  final Jaltalio question;
  /**
   * Read once from the form at construction. It decides whether finished media enables the submit
   * button and whether answer links react to taps.
   */
  final boolean isPending;
  /**
   * Created only by prepareAudio, so it stays null for questions without audio, which onDestroy
   * checks before releasing.
   */
  MediaPlayer audioPlayer;
  /**
   * Kept after the first prepare so onResume can prepare the same stream again after onPause has
   * stopped the player.
   */
  HlsMediaSource mediaSource;
  final Resources resources;
  SimpleExoPlayer videoPlayer;
  private DefaultTrackSelector trackSelector;
  /**
   * Compared by reference in onTracksChanged, so only a new track group array is handled.
   */
  private TrackGroupArray lastTrackGroups;
  TextView timeText;
  ToggleButton playToggle;
  /**
   * The inline player size, saved by enterFullscreen and reused by exitFullscreen to put the view
   * back at the same pixel size.
   */
  int fullscreenHeight = 0;
  int fullscreenWidth = 0;
  /**
   * One handler serves both the audio and the video progress runnables. buildAudioView or
   * buildVideoView creates it on the calling thread's looper.
   */
  Handler handler;
  Runnable progressUpdater;
  private PlayerView playerView;
  private ImageView fullscreenButton;
  private Dialog fullscreenDialog;
  private boolean isFullscreen;
  private boolean trackSelectionShowing;
  /**
   * Set by render. exitFullscreen reattaches the player view here, so render must have run before
   * fullscreen is left.
   */
  LinearLayout questionLayout;

  /**
   * All data comes from the widget state: question is the state's form and questionData is its
   * question, and resources are cached for the many color and drawable lookups.
   */
  QuestionDisplayBuilder(QuestionWidget state) {
    this.state = state;
    question = state.form;
    activity = state.activity;
    questionData = state.question;
    isPending = question.isPending();
    resources = activity.getResources();
  }

  /**
   * Dismiss listener passed to TrackSelectionDialog. Clearing the flag lets the next tap open the
   * dialog again.
   */
  private void onTrackSelectionDismissed(DialogInterface dialogInterface) {
    trackSelectionShowing = false;
  }

  /**
   * The same selector instance is given to the player and to the track dialog, so choices made in
   * the dialog change what plays.
   */
  private DefaultTrackSelector createTrackSelector() {
    return new DefaultTrackSelector(activity);
  }

  /**
   * Full-width, content-height params with only a top margin, in pixels as given, centered
   * horizontally; for example verticalLayoutParams(40) gives a 40 px gap above the view.
   */
  protected static LinearLayout.LayoutParams verticalLayoutParams(int topMargin) {
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(0, topMargin, 0, 0);
    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    return layoutParams;
  }

  /**
   * RelativeLayout variant of verticalLayoutParams: full width, content height, the given top
   * margin, centered in the parent.
   */
  protected static RelativeLayout.LayoutParams centeredRelativeLayoutParams(int topMargin) {
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(0, topMargin, 0, 0);
    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    return layoutParams;
  }

  /**
   * Undoes enterFullscreen. The view is removed from the dialog before being added to
   * questionLayout, because a view with a parent cannot be added again, and the icon goes back to
   * the enter-fullscreen drawable.
   */
  private void exitFullscreen() {
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    ((ViewGroup) playerView.getParent()).removeView(playerView);

    // This runs only while isFullscreen is set, so enterFullscreen has already stored the inline
    // width and height used here.
    questionLayout.addView(playerView, new ViewGroup.LayoutParams(this.fullscreenWidth, this.fullscreenHeight));
    fullscreenDialog.dismiss();
    fullscreenButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic_fullscreen));
    isFullscreen = false;
  }

  /**
   * Downloads on a new single-thread executor, decodes the bytes, then does all UI work on the
   * main thread. A failure leaves the bitmap null, which clears the image view. The spinner is
   * dismissed and the callback runs in every case, so callers can rely on both.
   */
  static void loadImageAsync(String imageUrl, final ImageView imageView, final Callback afterLoadCallback, final androidx.fragment.app.DialogFragment spinnerDialog) {
    ExecutorService executor = Executors.newSingleThreadExecutor();

    // Create a Handler
    Handler handler = new Handler(Looper.getMainLooper());

    executor.execute(() -> {
      Bitmap bitmap = null;
      try {
        URL url = new URL(imageUrl);
        // Try-with-resources closes the stream even when decoding throws.
        try (InputStream in = FirebasePerfUrlConnection.openStream(url)) {
          // decodeStream returns null for data it cannot decode, which takes the same null path as
          // a failed download.
          bitmap = BitmapFactory.decodeStream(in); // this is the downloaded image
        }
      } catch (Exception e) {
        Log.d("loadImageAsync", "could not render image for question : " + e.getMessage());
      }

      // Only for making changes in UI
      final Bitmap finalBitmap = bitmap;
      handler.post(() -> {
        imageView.setImageBitmap(finalBitmap);
        DialogDismisser.dismissFragment(spinnerDialog);
        if (afterLoadCallback != null) {
          afterLoadCallback.call();
        }
      });
    });
    // shutdown accepts no new tasks but lets the queued download finish, after which the worker
    // thread ends.
    executor.shutdown();
  }

  /**
   * Same flow as loadImageAsync, but it feeds a SubsamplingScaleImageView, which is given no image
   * when the bitmap stays null.
   */
  private static void loadScaledImageAsync(String imageUrl, final SubsamplingScaleImageView imageView, final Callback afterLoadCallback, final androidx.fragment.app.DialogFragment spinnerDialog) {
    ExecutorService executor = Executors.newSingleThreadExecutor();

    // Create a Handler
    Handler handler = new Handler(Looper.getMainLooper());

    executor.execute(() -> {
      Bitmap bitmap = null;
      try {
        URL url = new URL(imageUrl);
        try (InputStream in = FirebasePerfUrlConnection.openStream(url)) {
          bitmap = BitmapFactory.decodeStream(in); // this is the downloaded image
        }
      } catch (Exception e) {
        Log.d("loadImageAsync", "could not render image for question : " + e.getMessage());
      }

      // Only for making changes in UI
      final Bitmap finalBitmap = bitmap;
      handler.post(() -> {
        if (finalBitmap != null) {
          imageView.setImage(ImageSource.bitmap(finalBitmap));
        }
        DialogDismisser.dismissFragment(spinnerDialog);
        if (afterLoadCallback != null) {
          afterLoadCallback.call();
        }
      });
    });
    executor.shutdown();
  }

  /**
   * The flag blocks a second track-selection dialog while one is showing. The dismiss listener at
   * onTrackSelectionDismissed clears it. Nothing opens when there are no tracks.
   */
  private void showTrackSelection() {
    if(!trackSelectionShowing && TrackSelectionDialog.hasTracks(trackSelector)) {
      trackSelectionShowing = true;
      // The dialog is shown through the activity's support fragment manager with no tag. Its
      // dismissal reaches onTrackSelectionDismissed.
      TrackSelectionDialog.create(trackSelector, this::onTrackSelectionDismissed).show(activity.getSupportFragmentManager(), null);
    }
  }

  /**
   * Switches to landscape and moves the player into the full-screen dialog. The inline width and
   * height are read before the view is detached, so exitFullscreen can restore them.
   */
  private void enterFullscreen() {
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    fullscreenHeight = playerView.getHeight();
    fullscreenWidth = playerView.getWidth();
    ((ViewGroup) playerView.getParent()).removeView(playerView);

    // Match-parent params make the player fill the full-screen dialog, whose black theme has no
    // title bar.
    fullscreenDialog.addContentView(playerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    fullscreenButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic_fullscreen_exit));
    fullscreenDialog.show();
    fullscreenButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic_fullscreen_exit));
    isFullscreen = true;
  }

  /**
   * Makes the view a square as wide as the display; on a display 1080 px wide both sides become
   * 1080 px, so the height follows the width and not the content.
   */
  private static void fitToScreenWidth(Activity activity, ViewGroup.LayoutParams params, View view) {
    Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    int width = size.x;
    params.width = width;
    params.height = width;
    view.setLayoutParams(params);
  }

  /**
   * Progress runs from 0 to max minus min, so progress 0 stands for the minimum; with min 1 and
   * max 10 the bar's max is 9. A disabled slider gets a flat 10 by 70 px rectangle as its thumb
   * instead of the drawable.
   */
  private void styleSlider(SeekBar slider, boolean enabled) {
    slider.setProgressDrawable(resources.getDrawable(R.drawable.slider_progress));
    slider.setMax(questionData.getMaxValue() - questionData.getMinValue());
    slider.setEnabled(enabled);
    if(enabled) {
      slider.setThumb(androidx.core.content.res.ResourcesCompat.getDrawable(activity.getResources(), R.drawable.slider_thumb, null));
    } else {
      ShapeDrawable thumb = new ShapeDrawable(new RectShape());
      thumb.setIntrinsicHeight(70);
      thumb.setIntrinsicWidth(10);
      thumb.getPaint().setColor(androidx.core.content.ContextCompat.getColor(activity, R.color.slider_thumb_disabled));
      slider.setThumb(thumb);
    }

    // Returning true while disabled consumes every touch, so the bar cannot be dragged. While
    // enabled it returns false and the SeekBar handles the touch itself.
    slider.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return !enabled;
      }
    });
  }

  /**
   * Draws a rounded, bordered box and caps input at three characters with a LengthFilter, so "999"
   * fits and a fourth digit is rejected. A disabled field is also made unfocusable, so it cannot
   * take keyboard input.
   */
  private void styleTextInput(EditText textInput, boolean enabled) {
    GradientDrawable textFieldBorder = new GradientDrawable();
    textFieldBorder.setCornerRadius(8);
    textFieldBorder.setStroke(3, resources.getColor(R.color.option_unchecked));
    textInput.setBackground(textFieldBorder);
    textInput.setTextColor(resources.getColor(R.color.slider_text));
    textInput.setEnabled(enabled);
    textInput.setFocusable(enabled);
    int maxLength = 3;
    InputFilter[] filters = new InputFilter[1];
    filters[0] = new InputFilter.LengthFilter(maxLength);
    textInput.setFilters(filters);
  }

  /**
   * Maps bar progress back to a value as min plus progress; with min 5 a progress of 3 writes "8"
   * and announces "Set to number 8". Touching the bar hides the soft keyboard. linkTextToSlider
   * removes and re-creates this listener around its own setProgress call.
   */
  private void linkSliderToText(SeekBar slider, EditText textInput) {
    slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        Integer sliderValue = questionData.getMinValue() + progress;
        textInput.setText(String.valueOf(sliderValue));
        seekbar.setContentDescription("Set to number " + sliderValue);
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekbar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekbar) {
        InputMethodManager imm =
          (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
      }
    });
  }

  /**
   * Keeps the bar in step with typed text: after each edit the text is parsed and, if it falls
   * within min and max, the bar moves to value minus min.
   */
  private void linkTextToSlider(SeekBar slider, EditText textInput) {
    textInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(final CharSequence cs, final int start, final int before, final int count) {
        // user typed something while cursor focused on editText
      }

      @Override
      public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                    final int after) {

      }

      @Override
      public void afterTextChanged(final Editable s) {
        // Starts from the bar's current value, so empty or non-numeric text leaves the bar where
        // it is; only the parse failure is logged.
        Integer newValue = slider.getProgress() + questionData.getMinValue();

        try {
          newValue = Integer.parseInt(textInput.getText().toString());
        } catch (NumberFormatException e) {
          JaltalioLog.log("text changed calculation", "EXCEPTION!");
        }

        // Detaching the listener stops onProgressChanged from writing the text back while the user
        // is typing; it is linked again right after.
        slider.setOnSeekBarChangeListener(null);
        // Values out of range leave the bar alone but stay in the field; with a range of 0 to 100,
        // typing "150" keeps "150" shown and the bar unchanged.
        if (questionData.getMinValue() <= newValue && newValue <= questionData.getMaxValue()) {
          slider.setProgress(newValue - questionData.getMinValue());
        }
        linkSliderToText(slider, textInput);
      }
    });
  }

  /**
   * Inflates the audio layout, sets up the play/pause toggle, starts preparing the source and
   * registers show and hide callbacks on the widget state. Any exception while building is logged
   * and gives null, so no audio view is added.
   */
  private View buildAudioView(final Button submitButton) {
    // Stays locked until onAudioCompleted or onAudioFailed runs.
    state.locked = true;
    Typeface typeface = ViewUtils.getFontAwesomeTypeface(activity);
    try {
      LayoutInflater inflater;
      RelativeLayout layout;
      inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      layout = (RelativeLayout) inflater.inflate(R.layout.question_audio_player, null);

      playToggle =
        layout.findViewById(R.id.play_toggle_button);
      timeText =
        layout.findViewById(R.id.question_time);

      playToggle.setTextColor(Color.WHITE);
      playToggle.setBackgroundColor(Color.TRANSPARENT);
      // Update Button
      playToggle.setTypeface(typeface);
      // The off and on texts are string resources drawn in the typeface loaded above. The checked
      // state decides which one is shown.
      playToggle.setTextOff(activity.getResources().getString(R.string.fa_play));
      playToggle.setTextOn(activity.getResources().getString(R.string.fa_pause));
      playToggle.setChecked(false);
      playToggle.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          togglePlayback();
        }
      });

      prepareAudio(submitButton);
      // Created on the calling thread's looper; playAudio posts the progress runnable to it.
      handler = new Handler();
      // Hiding the page pauses playback and resets the toggle, so audio does not keep playing on a
      // page that is not shown.
      state.setOnHidden(new Callback() {
        @Override
        public void call() {
          if (audioPlayer.isPlaying()) {
            audioPlayer.pause();
            playToggle.setChecked(false);
          }
        }
      });
      state.setOnShown(new Callback() {
        @Override
        public void call() {
          // Play is on only while the source is ready and not yet released.
          if (playToggle.isEnabled()) {
            // Showing the page again resets the clock to the full duration, not the remaining
            // time.
            double duration = audioPlayer.getDuration();
            updateTimeDisplay(duration);
          }
        }
      });
      return layout;
    } catch (Exception e) {
      JaltalioLog.log("QuestionDisplayBuilder", "could not render audio for question : " + questionData.getOriginalBody());
      return null;
    }
  }

  private View buildMediaView(final Button submitButton) {
    // The first flag that is set picks the media kind: an image URL gives an image, a video
    // gives video, audio gives audio. With none set there is no media view.
    if (questionData.hasImageUrl()) {
      return buildImageView(submitButton);
    } else if (questionData.hasVideo()) {
      return buildVideoView(submitButton);
    } else if (questionData.hasAudio()) {
      return buildAudioView(submitButton);
    } else {
      return null;
    }
  }

  /**
   * A zoomable image sized as a square of the screen width. For pending forms the submit button is
   * enabled once loading finishes. loadScaledImageAsync calls the callback after a failed download
   * too, so a missing image does not keep the button off.
   */
  private SubsamplingScaleImageView buildImageView(final Button submitButton) {
    try {
      SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(activity);
      LinearLayout.LayoutParams layoutParams = verticalLayoutParams(10);
      Callback afterLoadCallback = new Callback() {
        @Override
        public void call() {
          if (isPending && submitButton != null) {
            submitButton.setEnabled(true);
          }
        }
      };

      // The spinner, the download and the square sizing all happen inside loadQuestionImage.
      loadQuestionImage(activity, questionData, layoutParams, imageView, afterLoadCallback);
      imageView.setContentDescription(activity.getString(R.string.question_image_desc));
      return imageView;
    } catch (Exception e) {
      JaltalioLog.log("setupQuestionImage", "could not render image for question : " + e.getMessage());
    }
    return null;
  }

  /**
   * Expects child 0 of the layout to be a TextView. The body is parsed as HTML, web addresses are
   * linkified, and each URLSpan is replaced with a ClickableSpan that goes through openUrl.
   */
  private TextView formatQuestionText(LinearLayout questionLayout) {
    TextView questionText = (TextView) questionLayout.getChildAt(0);
    questionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    questionText.setGravity(Gravity.CENTER);
    questionText.setTextColor(resources.getColor(R.color.question_text));
    questionText.setBackgroundColor(resources.getColor(R.color.question_text_bg));

    CharSequence text = Html.fromHtml(questionData.getOriginalBody());
    SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);

    Pattern linkPattern = Patterns.WEB_URL;
    Linkify.TransformFilter appendHttp = new Linkify.TransformFilter() {
      @Override
      public final String transformUrl(final Matcher match, String url) {
        return url.contains("http://") ? url.replace("http://", "") : url;
      }
    };
    Linkify.addLinks(strBuilder, linkPattern, "https://", null, appendHttp);

    // Linkify adds spans without changing the text, so the parsed text's length covers the whole
    // builder.
    URLSpan[] urls = strBuilder.getSpans(0, text.length(), URLSpan.class);

    for (final URLSpan span : urls) {
      makeLinkClickable(strBuilder, span);
    }
    questionText.setText(strBuilder);
    // Without LinkLinkMovementMethod the ClickableSpans would not receive taps.
    questionText.setMovementMethod(LinkMovementMethod.getInstance());

    return questionText;
  }

  /**
   * The layout params are applied right away, so the view keeps its square size while the image is
   * still loading.
   */
  static void loadQuestionImage(final androidx.fragment.app.FragmentActivity activity, Question question, ViewGroup.LayoutParams layoutParams, final SubsamplingScaleImageView imageView, final Callback afterLoadCallback) {
    androidx.fragment.app.DialogFragment spinnerDialog = MessageDialogFragment.showWaiting("Image loading...", activity, false);
    loadScaledImageAsync(question.getImageUrl(), imageView, afterLoadCallback, spinnerDialog);
    fitToScreenWidth(activity, layoutParams, imageView);
  }

  /**
   * Builds an HLS video player with a fullscreen toggle and a track selection button, locks the
   * widget until playback ends, and either loads now or when the page is shown. Any exception is
   * logged and gives null.
   */
  private View buildVideoView(final Button submitButton) {
    try {
      LinearLayout.LayoutParams layoutParams = verticalLayoutParams(10);

      // Back in fullscreen first moves the player back inline, then the default handling closes
      // the dialog.
      fullscreenDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
        public void onBackPressed() {
          if (isFullscreen)
            exitFullscreen();
          super.onBackPressed();
        }
      };

      LayoutInflater inflater = LayoutInflater.from(activity);
      View playerLayout = inflater.inflate(R.layout.question_video_player, null, false);

      playerView = playerLayout.findViewById(R.id.video_player);
      // The fullscreen icon and exo_ffwd are looked up inside the player view's controller layout.
      fullscreenButton = playerView.findViewById(R.id.exo_fullscreen_icon);

      ImageView fastForwardButton = playerView.findViewById(R.id.exo_ffwd);
      fastForwardButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_ATOP);

      playerView.setUseArtwork(true);
      String playerContentDescription = activity.getString(R.string.video_player_desc);
      playerView.setContentDescription(playerContentDescription);
      // Tapping this button opens the track selection dialog instead of seeking.
      fastForwardButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          showTrackSelection();
        }
      });
      fullscreenButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (isFullscreen) {
            exitFullscreen();
          } else {
            enterFullscreen();
          }
        }
      });

      // Used later by prepareVideo to build the HLS source from the question's video URL.
      DataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
      trackSelector = createTrackSelector();
      videoPlayer = new SimpleExoPlayer.Builder(activity).setTrackSelector(trackSelector).build();

      final ProgressBar progress = playerView.findViewById(R.id.progress);
      progress.setProgress(0);
      progress.setMax(100);

      handler = new Handler();
      progressUpdater = new Runnable() {
        @Override
        public void run() {
          // Position is multiplied by 100 before dividing, in long arithmetic; 30,000 ms of
          // 120,000 ms gives 25.
          int progressPercentage = (int) (100 * videoPlayer.getCurrentPosition() / videoPlayer.getDuration());
          progress.setProgress(progressPercentage);
          // Reposts itself every second until onPause or onDestroy removes it from the handler.
          handler.postDelayed(progressUpdater, 1000);
        }
      };

      playerView.setPlayer(videoPlayer);
      // Stays locked until onEnded runs at the end of playback.
      state.locked = true;

      // Runs at the end of playback: enables submit for pending forms, unlocks the widget and
      // refreshes it.
      final Callback onEnded = new Callback() {
        @Override
        public void call() {
          if (isPending && submitButton != null) {
            submitButton.setEnabled(true);
          }
          state.locked = false;
          state.refresh();
        }
      };

      // The first call loads the stream; later calls, such as each time the page is shown again,
      // only resume the player view. The started field belongs to this callback instance.
      final Callback prepareVideo = new Callback() {
        private boolean started;

        @Override
        public void call() {
          if (started) {
            playerView.onResume();
          } else {
            started = true;
            final androidx.fragment.app.DialogFragment spinnerDialog = MessageDialogFragment.showWaiting("Video loading...", activity, false);
            Uri uri = Uri.parse(questionData.getVideo().getUrl());
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            // The player is prepared paused at window 0, position 0, so the video waits for the
            // user to press play.
            videoPlayer.setPlayWhenReady(false);
            videoPlayer.seekTo(0, 0L);
            // Neither position nor state is reset, so the seek just made is kept.
            videoPlayer.prepare(mediaSource, false, false);
            videoPlayer.addListener(new Player.EventListener() {
              @Override
              public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // The first ready state while paused means loading has finished, so the spinner
                // goes away.
                if (!playWhenReady && playbackState == Player.STATE_READY) {
                  DialogDismisser.dismissFragment(spinnerDialog);
                }
                // The end only counts when playback was requested, so a stream that ends while
                // paused does not unlock the widget.
                if (playWhenReady && playbackState == Player.STATE_ENDED) {
                  onEnded.call();
                }
              }

              @Override
              public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                // The same array object means nothing changed, so the lookup is skipped.
                if (trackGroups != lastTrackGroups) {
                  MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                  if (mappedTrackInfo != null) {
                    mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO);
                    mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO);
                  }
                  lastTrackGroups = trackGroups;
                }
              }

              @Override
              public void onIsPlayingChanged(boolean isPlaying) {
                // Progress polling starts when playback starts. When playback stops, the
                // controller is shown so the user can resume.
                if (isPlaying) {
                  handler.postDelayed(progressUpdater, 0);
                } else {
                  playerView.showController();
                }
              }
            });
          }
        }
      };

      // A pending form, or one with a single question, loads the video right away. Otherwise
      // loading waits for the page to be shown, and hiding the page does nothing.
      if (question.isPending() || !question.hasMultipleQuestions()) {
        prepareVideo.call();
      } else {
        state.setOnShown(prepareVideo);
        state.setOnHidden(new Callback() {
          @Override
          public void call() {
          }
        });
      }

      // The player becomes a square of screen width, the same sizing used for question images.
      fitToScreenWidth(activity, layoutParams, playerView);
      return playerView;
    } catch (Exception e) {
      JaltalioLog.log("QuestionDisplayBuilder", "could not render video for question : " + questionData.getOriginalBody());
      return null;
    }
  }

  /**
   * Same HTML and link handling as formatQuestionText, with 16 sp centered text and 15 px left and
   * 5 px right padding. The movement method is set only when the form is not pending, so on
   * pending forms the link spans get no taps.
   */
  private TextView createHtmlTextView(int paddingTop, int paddingBottom, String label) {
    TextView answerText = new TextView(activity);
    CharSequence text = Html.fromHtml(label);

    SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);

    Pattern linkPattern = Patterns.WEB_URL;
    Linkify.TransformFilter appendHttp = new Linkify.TransformFilter() {
      @Override
      public final String transformUrl(final Matcher match, String url) {
        return url.contains("http://") ? url.replace("http://", "") : url;
      }
    };
    Linkify.addLinks(strBuilder, linkPattern, "https://", null, appendHttp);

    URLSpan[] urls = strBuilder.getSpans(0, text.length(), URLSpan.class);

    for (final URLSpan span : urls) {
      makeLinkClickable(strBuilder, span);
    }

    if (!isPending) {
      answerText.setMovementMethod(LinkMovementMethod.getInstance());
    }
    answerText.setText(strBuilder);
    answerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    answerText.setPadding(15, paddingTop, 5, paddingBottom);
    answerText.setGravity(Gravity.CENTER);
    return answerText;
  }

  /**
   * Builds the expandable list with QuestionListAdapter, marks the preselected choices and
   * columns, then wraps the list in a container with a 40 px top margin that is added to the
   * layout.
   */
  ExpandableListView buildExpandableList(LinearLayout layout) {
    ExpandableListView listView = new ExpandableListView(activity);
    QuestionListAdapter exAdapter = new QuestionListAdapter(activity, questionData, question, layout);
    listView.setAdapter(exAdapter);
    listView.setChildDivider(resources.getDrawable(R.color.option_row_bg));

    // Preselects columns whose ids appear in the answer option linked to each choice. Every match
    // is passed with that choice's group index.
    for (int i = 0; i < questionData.getChoices().length; i++) {
      List linkedOptions = findLinkedOptions(questionData.getChoices()[i].getId());

      for (int r = 0; r < questionData.getColumns().length; r++) {
        // contains relies on equals, so a match needs a column count and a linked id of the same
        // boxed type and value.
        if (linkedOptions.contains(questionData.getColumns()[r].getCount()))
          exAdapter.selections.put(i, r);
      }
    }
    LinearLayout.LayoutParams layoutParams = verticalLayoutParams(40);
    LinearLayout container = new LinearLayout(activity);
    container.setLayoutParams(layoutParams);
    container.addView(listView);

    int width = ViewUtils.getScreenWidth(activity);
    // The group indicator sits between the screen width minus the ViewUtils result for 70 and the
    // screen width minus the result for 30, near the right edge.
    listView.setIndicatorBoundsRelative(width - ViewUtils.floatDpToPx(70,
      activity), width - ViewUtils.floatDpToPx(30,
      activity));
    ViewUtils.setListViewHeightBasedOnChildren(listView);
    layout.addView(container);
    return listView;
  }

  /**
   * A choice whose text is an image URL. The row is a RelativeLayout that holds the label at the
   * bottom, a square image above it and a centered spinner. Single taps on the image become clicks
   * on the row; other gestures go to the image's own handling.
   */
  protected RelativeLayout buildImageAnswer(LinearLayout parentLayout, int paddingTop, int paddingBottom, Choice choice) {
    DisplayImageOptions options = new DisplayImageOptions.Builder()
      .cacheInMemory(true)
      .imageScaleType(ImageScaleType.EXACTLY)
      .build();
    final ImageLoader imageLoader = ImageLoader.getInstance();

    ProgressBar spinner = new ProgressBar(activity);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    int width = displayMetrics.widthPixels;

    RelativeLayout answerImage = new RelativeLayout(state.activity);
    // Row height is screen width minus 340 px; on a 1080 px screen the row is 740 px tall.
    answerImage.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width - 340));

    RelativeLayout.LayoutParams answerTextParams = centeredRelativeLayoutParams(40);
    TextView answerText = createAnswerText(paddingTop, paddingBottom, choice.getLabel());
    List answers = questionData.getAnswerIds();
    if (question.isSuccess()) {
      JaltalioLog.log("QuestionDisplayBuilder", "answered : " + answers);
    }
    answerTextParams.setMargins(ViewUtils.dpToPxInt(activity, 16),
      ViewUtils.dpToPxInt(activity, 16), ViewUtils.dpToPxInt(activity, 16), ViewUtils.dpToPxInt(activity, 16));
    answerTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    answerText.setLayoutParams(answerTextParams);
    // Marked checked only for a successful form whose question is not open-ended and whose answer
    // ids contain this choice's id.
    applyCheckedState(answerText, !questionData.isOpenEnded() && question.isSuccess() && answers.contains(choice.getId()));
    answerImage.addView(answerText);

    final SubsamplingScaleImageView image = new SubsamplingScaleImageView(activity);
    final GestureDetector detector = new GestureDetector(parentLayout.getContext(),
      new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
          answerImage.performClick();
          return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onDown(MotionEvent e) {
          return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
          return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
          return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
          return false;
        }
      }
    );
    image.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        return detector.onTouchEvent(motionEvent);
      }
    });

    // A square of screen width minus 570 px, which is 510 px on a 1080 px screen.
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width - 570, width - 570);
    layoutParams.addRule(RelativeLayout.ABOVE, answerText.getId());
    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    layoutParams.setMargins(0, ViewUtils.dpToPxInt(activity, 5), 0, 0);
    image.setLayoutParams(layoutParams);

    // Loaded with in-memory caching. Success, failure and cancel all hide the in-row spinner and
    // dismiss the loading dialog; only success sets an image.
    final androidx.fragment.app.DialogFragment spinnerDialog = MessageDialogFragment.showWaiting("Image loading...", activity, false);
    imageLoader.loadImage(choice.getText(), options, new SimpleImageLoadingListener() {
      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        image.setImage(ImageSource.bitmap(loadedImage));
        spinner.setVisibility(View.GONE);
        DialogDismisser.dismissFragment(spinnerDialog);
      }

      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        spinner.setVisibility(View.GONE);
        DialogDismisser.dismissFragment(spinnerDialog);
      }

      @Override
      public void onLoadingCancelled(String imageUri, View view) {
        spinner.setVisibility(View.GONE);
        DialogDismisser.dismissFragment(spinnerDialog);
      }
    });

    image.setMaxScale(1000);
    answerImage.addView(image);

    RelativeLayout.LayoutParams spinnerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    spinnerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    spinner.setLayoutParams(spinnerLayoutParams);

    answerImage.addView(spinner);

    // As a RelativeLayout the row gets styleOptionRow's border. That call also styles child 0,
    // which is the label added first, since the row has more than one child.
    applyCheckedState(answerImage, !questionData.isOpenEnded() && question.isSuccess() && answers.contains(choice.getId()));
    applyCheckedState(answerText, !questionData.isOpenEnded() && question.isSuccess() && answers.contains(choice.getId()));

    parentLayout.addView(answerImage);
    return answerImage;
  }

  /**
   * Shows a square placeholder of screen width minus 240 px (840 px on a 1080 px screen). It loads
   * only the first answer option's image URL and keeps the placeholder when there are no options
   * or the URL is empty. A failed download sets a null bitmap, which clears the placeholder.
   */
  protected void buildSingleImageQuestion(LinearLayout layout) {
    WindowManager wm = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(displayMetrics);
    int width = displayMetrics.widthPixels;

    LinearLayout.LayoutParams layoutParams = verticalLayoutParams(40);
    layoutParams.width = width - 240;
    layoutParams.height = width - 240;
    ImageView image = new ImageView(state.activity);
    image.setLayoutParams(layoutParams);
    image.setImageResource(R.drawable.image_placeholder);
    layout.addView(image);

    if (questionData.getAnswerOptions().length != 0) {
      String answerUrl = questionData.getAnswerOptions()[0].getImageUrl();
      if (!TextUtils.isEmpty(answerUrl)) {
        final androidx.fragment.app.DialogFragment spinnerDialog = MessageDialogFragment.showWaiting("Image loading...", activity, false);
        loadImageAsync(answerUrl, image, null, spinnerDialog);
      }
    }
  }

  /**
   * An image comparison answer: a vertical column of the image, then a horizontal row holding a
   * checkbox and the label, then a spinner. applyCheckedState's image comparison branch finds the
   * checkbox inside that inner row.
   */
  protected LinearLayout buildCheckBoxAnswer(LinearLayout parentLayout, int paddingTop, int paddingBottom, Choice choice) {
    DisplayImageOptions options = new DisplayImageOptions.Builder()
      .cacheInMemory(true)
      .imageScaleType(ImageScaleType.EXACTLY)
      .build();
    List answers = questionData.getAnswerIds();
    final LinearLayout checkLayout = new LinearLayout(state.activity);
    TextView answerText = createAnswerText(paddingTop, paddingBottom, choice.getLabel());
    final ImageLoader imageLoader = ImageLoader.getInstance();

    ProgressBar spinner = new ProgressBar(activity);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    int width = displayMetrics.widthPixels;

    final LinearLayout mainAnswerImage = new LinearLayout(state.activity);
    final LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    mainAnswerImage.setOrientation(LinearLayout.VERTICAL);
    mainAnswerImage.setGravity(Gravity.CENTER_HORIZONTAL);
    mainLayoutParams.setMargins(ViewUtils.dpToPxInt(activity, 0),
      ViewUtils.dpToPxInt(activity, 0), ViewUtils.dpToPxInt(activity, 0), ViewUtils.dpToPxInt(activity, 5));

    mainAnswerImage.setLayoutParams(mainLayoutParams);

    final CheckBox cb = new CheckBox(new ContextThemeWrapper(activity, R.style.CheckBoxTheme));

    final SubsamplingScaleImageView image = new SubsamplingScaleImageView(activity);
    final GestureDetector detector = new GestureDetector(parentLayout.getContext(),
      new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
          mainAnswerImage.performClick();
          return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onDown(MotionEvent e) {
          return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
          return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
          return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
          return false;
        }
      }
    );
    image.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        return detector.onTouchEvent(motionEvent);
      }
    });

    RelativeLayout.LayoutParams layoutParamsAnswerText = new RelativeLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    layoutParamsAnswerText.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    layoutParamsAnswerText.setMargins(ViewUtils.dpToPxInt(activity, 16),
      ViewUtils.dpToPxInt(activity, 16), ViewUtils.dpToPxInt(activity, 26), ViewUtils.dpToPxInt(activity, 26));
    layoutParamsAnswerText.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    answerText.setGravity(Gravity.LEFT);
    answerText.setLayoutParams(layoutParamsAnswerText);

    RelativeLayout.LayoutParams checkLayoutParams = new RelativeLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    checkLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    checkLayout.setOrientation(LinearLayout.HORIZONTAL);
    checkLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);
    checkLayout.setLayoutParams(checkLayoutParams);

    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width - 570, width - 570);
    layoutParams.addRule(RelativeLayout.ABOVE, checkLayout.getId());
    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    layoutParams.setMargins(0, ViewUtils.dpToPxInt(activity, 5), 0, 0);

    image.setLayoutParams(layoutParams);

    // With no image URL, the image and spinner are hidden and nothing is loaded, so the answer
    // shows only the checkbox and label.
    if (!choice.getText().isEmpty()) {
      final androidx.fragment.app.DialogFragment spinnerDialog = MessageDialogFragment.showWaiting("Image loading...", activity, true);
      imageLoader.loadImage(choice.getText(), options, new SimpleImageLoadingListener() {
        @Override
        public void onLoadingCancelled(String imageUri, View view) {
          DialogDismisser.dismissFragment(spinnerDialog);
          spinner.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
          image.setImage(ImageSource.bitmap(loadedImage));
          spinner.setVisibility(View.GONE);
          DialogDismisser.dismissFragment(spinnerDialog);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
          DialogDismisser.dismissFragment(spinnerDialog);
          // A failed load hides the image as well, so no empty square stays above the label.
          image.setVisibility(View.GONE);
          spinner.setVisibility(View.GONE);
        }
      });
      image.setMaxScale(1000);
    } else {
      image.setVisibility(View.GONE);
      spinner.setVisibility(View.GONE);
    }

    RelativeLayout.LayoutParams checkboxParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    checkboxParams.setMargins(ViewUtils.dpToPxInt(activity, 16),
      ViewUtils.dpToPxInt(activity, 0), ViewUtils.dpToPxInt(activity, 0), ViewUtils.dpToPxInt(activity, 0));
    checkboxParams.addRule(RelativeLayout.ALIGN_LEFT, answerText.getId());
    checkboxParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    cb.setLayoutParams(checkboxParams);
    // The checkbox ignores taps, so its checked state changes only through applyCheckedState.
    cb.setClickable(false);
    checkLayout.addView(cb);

    checkLayout.addView(answerText);

    mainAnswerImage.setWeightSum(2.0f);
    mainAnswerImage.addView(image);
    mainAnswerImage.addView(checkLayout);

    RelativeLayout.LayoutParams spinnerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    spinnerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    spinner.setLayoutParams(spinnerLayoutParams);
    mainAnswerImage.addView(spinner);

    applyCheckedState(mainAnswerImage, question.isSuccess() && !questionData.isOpenEnded() && answers.contains(choice.getId()));
    parentLayout.addView(mainAnswerImage);
    return mainAnswerImage;
  }

  /**
   * A horizontal row with the checkbox at index 0 and the label at index 1. applyCheckedState's
   * plain LinearLayout branch reads the children by those indexes, so the order matters.
   */
  protected LinearLayout buildCheckBoxRowAnswer(LinearLayout layout, int paddingTop, int paddingBottom, Choice choice) {
    LinearLayout.LayoutParams checkParams = verticalLayoutParams(40);
    final LinearLayout checkBoxContainer = new LinearLayout(activity);
    checkBoxContainer.setLayoutParams(checkParams);
    checkBoxContainer.setOrientation(LinearLayout.HORIZONTAL);

    LinearLayout.LayoutParams box = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    box.gravity = Gravity.CENTER_VERTICAL;
    box.leftMargin = ViewUtils.dipToPx(5, activity);

    LinearLayout.LayoutParams textParams =
      new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    textParams.leftMargin = ViewUtils.dipToPx(4, activity);
    textParams.rightMargin = ViewUtils.dpToPxInt(activity, 16);

    View cb = new CheckBox(activity);
    cb.setLayoutParams(box);
    cb.setClickable(false);

    checkBoxContainer.addView(cb);
    View answerText = createAnswerText(paddingTop, paddingBottom, choice.getLabel());
    answerText.setLayoutParams(textParams);
    checkBoxContainer.addView(answerText);

    List answers = questionData.getAnswerIds();
    // Checked here only needs a successful form and a matching answer id.
    applyCheckedState(checkBoxContainer, question.isSuccess() && answers.contains(choice.getId()));
    layout.addView(checkBoxContainer);
    return checkBoxContainer;
  }

  /**
   * Inflates the slider layout, styles both controls, links them both ways and adds the layout to
   * the parent. The returned text field holds the value.
   */
  public EditText buildSliderAnswer(LinearLayout parentLayout, boolean enabled) {
    LayoutInflater inflater = (LayoutInflater) activity
      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    RelativeLayout layout = (RelativeLayout) inflater.inflate(
      R.layout.question_slider, null);

    EditText textInput = layout.findViewById(R.id.slider_value);
    SeekBar slider = layout.findViewById(R.id.seekbar);
    TextView prefix = layout.findViewById(R.id.slider_prefix);
    TextView suffix = layout.findViewById(R.id.slider_suffix);

    styleTextInput(textInput, enabled);
    styleSlider(slider, enabled);

    prefix.setText(questionData.getPrefix());
    suffix.setText(questionData.getSuffix());

    layout.setPadding(ViewUtils.dpToPxInt(activity, 16), 0,
      ViewUtils.dpToPxInt(activity, 16), 100);

    linkSliderToText(slider, textInput);

    linkTextToSlider(slider, textInput);

    // The saved answer is set after both listeners are in place, so afterTextChanged moves the bar
    // to match. With min 5, a saved body of "7" gives progress 2.
    if (question.isSuccess()) {
      try {
        textInput.setText(questionData.getAnswerOptions()[0].getBody());
      } catch (NumberFormatException e) {
        System.out.println("Could not parse " + e);
      }
    }

    parentLayout.addView(layout);
    return textInput;
  }

  /**
   * A plain text answer with 16-unit start and end margins from ViewUtils. The same checked test
   * sets both the style and a content description of "checked" or "unchecked" plus the label.
   */
  protected TextView buildTextAnswer(LinearLayout parentLayout, int paddingTop, int paddingBottom, Choice choice) {
    LinearLayout.LayoutParams layoutParams = verticalLayoutParams(40);
    TextView answerText = createAnswerText(paddingTop, paddingBottom, choice.getLabel());
    List answers = questionData.getAnswerIds();
    if (question.isSuccess()) {
      JaltalioLog.log("QuestionDisplayBuilder", "answered : " + answers);
    }
    applyCheckedState(answerText, !questionData.isOpenEnded() && question.isSuccess() && answers.contains(choice.getId()));
    layoutParams.setMarginEnd(ViewUtils.dpToPxInt(activity, 16));
    layoutParams.setMarginStart(ViewUtils.dpToPxInt(activity, 16));
    answerText.setLayoutParams(layoutParams);
    boolean answered = !questionData.isOpenEnded() && question.isSuccess() && answers.contains(choice.getId());
    if (answered) {
      answerText.setContentDescription("checked " + choice.getLabel());
    } else {
      answerText.setContentDescription("unchecked " + choice.getLabel());
    }
    parentLayout.addView(answerText);
    return answerText;
  }

  /**
   * The first matching case wins: multi-select gives a checkbox row, image comparison gives an
   * image with a checkbox, and a non-empty choice text is treated as an image URL. Any other
   * choice becomes a text answer; for example, a single-select choice with empty text is a text
   * answer.
   */
  protected View buildAnswer(LinearLayout parentLayout, int paddingTop, int paddingBottom, Choice choice) {
    if (questionData.isMultiSelect()) {
      return buildCheckBoxRowAnswer(parentLayout, paddingTop, paddingBottom, choice);
    } else if (questionData.isImageComparison()) {
      return buildCheckBoxAnswer(parentLayout, paddingTop, paddingBottom, choice);
    } else if (choice.getText() != null && !choice.getText().isEmpty()) {
      return buildImageAnswer(parentLayout, paddingTop, paddingBottom, choice);
    }
    return buildTextAnswer(parentLayout, paddingTop, paddingBottom, choice);
  }

  /**
   * The first option whose choice id matches wins. It returns an empty list, not null, when none
   * match.
   */
  List findLinkedOptions(Integer choiceId) {
    for (int i = 0; i < questionData.getAnswerOptions().length; i++) {
      ChoiceSelection selection = questionData.getAnswerOptions()[i];
      if (selection.getAnswerChoiceId().equals(choiceId)) {
        return selection.getChoiceIds();
      }
    }
    return new ArrayList<>();
  }

  /**
   * Swaps the URLSpan for a ClickableSpan over the same range with the same flags. The range and
   * flags are read before removal, because a removed span has no start or end.
   */
  protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
    int start = strBuilder.getSpanStart(span);
    int end = strBuilder.getSpanEnd(span);
    int flags = strBuilder.getSpanFlags(span);
    ClickableSpan clickable = new ClickableSpan() {

      @Override
      public void onClick(View view) {
        openUrl(span.getURL());
      }
    };
    strBuilder.setSpan(clickable, start, end, flags);
    strBuilder.removeSpan(span);
  }

  /**
   * A null URL is ignored. URLs containing the host checked below open in an external app through
   * ACTION_VIEW. All others open in JaltalioWebBrowser, trimmed, under the "WEB_URL" extra.
   */
  private void openUrl(String url) {
    if (url != null) {
      if (url.contains("surveyhost.example")) {
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(browser);
      } else {
        Intent browser;
        browser = new Intent(activity, JaltalioWebBrowser.class);
        browser.putExtra("WEB_URL", url.trim());
        activity.startActivity(browser);
      }
    }
  }

  /**
   * The player's state, not the toggle's, decides the action, and the toggle is then set to match.
   * The content description names the action the next tap will take.
   */
  void togglePlayback() {
    if (audioPlayer.isPlaying()) {
      pauseAudio();
      playToggle.setChecked(false);
      playToggle.setContentDescription("play");
    } else {
      playAudio();
      playToggle.setChecked(true);
      playToggle.setContentDescription("pause");
    }
  }

  /**
   * Shows the time remaining and posts itself again every 100 ms while any remains; at 5,000 ms of
   * 65,000 ms it shows "01:00". It stops once the remaining time reaches zero or less.
   */
  private Runnable audioProgressRunnable = new Runnable() {
    @Override
    public void run() {
      float progress = audioPlayer.getCurrentPosition();
      double timeRemaining = audioPlayer.getDuration() - progress;
      updateTimeDisplay(timeRemaining);
      if (timeRemaining > 0) {
        handler.postDelayed(this, 100);
      }
    }
  };

  void pauseAudio() {
    audioPlayer.pause();
  }

  void playAudio() {
    audioPlayer.start();
    // The first clock update comes 100 ms after start.
    handler.postDelayed(audioProgressRunnable, 100);
  }

  /**
   * Creates a new MediaPlayer and keeps play disabled until onPrepared reports the duration.
   * Errors from the player go to onAudioFailed, and normal completion goes to onAudioCompleted.
   */
  void prepareAudio(final Button submitButton) {
    audioPlayer = new MediaPlayer();
    // Play stays off until the source is ready.
    playToggle.setEnabled(false);
    try {
      String url = questionData.getAudio().getUrl();
      audioPlayer.setDataSource(url);
      audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
          updateTimeDisplay(audioPlayer.getDuration());
          playToggle.setEnabled(true);
        }
      });
      audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          onAudioFailed(submitButton);
          // Returning true marks the error as handled, so MediaPlayer does not also call the
          // completion listener and onAudioCompleted does not run after onAudioFailed.
          return true;
        }
      });
      // prepareAsync() returns at once and loads the source off the main thread; onPrepared or
      // onError follows on the main thread.
      audioPlayer.prepareAsync();
      audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
          onAudioCompleted(submitButton);
        }
      });
    } catch (Exception e) {
      // Handled once the question's views and submit button are in place.
      new Handler(Looper.getMainLooper()).post(() -> onAudioFailed(submitButton));
    }
  }

  /**
   * Formats the question text, adds a media view only when the question has routing, then gives
   * the container to the subclass and to the widget state before refreshing. questionLayout is
   * stored last.
   */
  @Override
  public void render(LinearLayout layout, LinearLayout container) {
    formatQuestionText(layout);
    if (questionData.hasRouting()) {
      View questionView = buildMediaView(getSubmitButton());
      if (questionView != null) {
        // The video view is the player found inside its inflated layout, so it already has a
        // parent and must be detached before addView, which would otherwise throw.
        if (questionView.getParent() != null) {
          ((ViewGroup) questionView.getParent()).removeView(questionView);
        }
        layout.addView(questionView);
      }
    }
    setQuestionContainer(container);
    state.container = container;
    state.refresh();
    questionLayout = layout;
    questionLayout.setLayoutParams(layout.getLayoutParams());
  }

  /**
   * Stopping puts the player in the idle state, which onResume checks before preparing again, and
   * the progress polling is cancelled.
   */
  @Override
  public void onPause() {
    if (playerView.getPlayer() != null) {
      playerView.getPlayer().stop();
      handler.removeCallbacks(progressUpdater);
    }
  }

  @Override
  public void onResume() {
    // Only an idle player, such as one stopped by onPause, is prepared again from the saved
    // source. It stays paused and progress polling resumes after a second.
    if (playerView.getPlayer() != null && playerView.getPlayer().getPlaybackState() == Player.STATE_IDLE) {
      videoPlayer.setPlayWhenReady(false);
      videoPlayer.prepare(mediaSource, false, false);
      handler.postDelayed(progressUpdater, 1000);
    }
  }

  @Override
  public void onDestroy() {
    try {
      if (audioPlayer != null) {
        // The progress runnable is removed before release so it does not read a released player.
        handler.removeCallbacks(audioProgressRunnable);
        // Disabling the toggle keeps later taps away from the released player.
        playToggle.setEnabled(false);
        // reset comes before release, returning the player to its idle state first.
        audioPlayer.reset();
        audioPlayer.release();
      }
      if (playerView.getPlayer() != null) {
        // stop(true) also resets the player before release.
        playerView.getPlayer().stop(true);
        playerView.getPlayer().release();
        // Clears the player view, so a later onPause, onResume or onDestroy reads a null field.
        playerView = null;
        handler.removeCallbacks(progressUpdater);
      }
    } catch (Exception e) {
      JaltalioLog.log("manageMediaPlayerOnExit ERROR", e.getMessage());
    }
  }

  /**
   * Picks styling by view class. A TextView gets styleOptionText and a RelativeLayout gets
   * styleOptionRow. Any other view is cast to LinearLayout: for image comparison each inner
   * LinearLayout's checkbox is set and its other children get styleCheckedText before the group
   * border is drawn; otherwise child 0 must be a CheckBox and child 1 a TextView.
   */
  protected void applyCheckedState(View v, boolean checked) {
    if (v instanceof TextView) {
      styleOptionText((TextView) v, checked);
    } else if (v instanceof RelativeLayout) {
      styleOptionRow((RelativeLayout) v, checked);
    } else if (v instanceof RadioButton) {
      styleOptionText((RadioButton) v, v.isSelected());
    } else {
      LinearLayout layout = (LinearLayout) v;
      int childCount = layout.getChildCount();
      if (questionData.isImageComparison()) {
        for (int i = 0; i < childCount; i++) {
          // In an image comparison column only the checkbox row is a LinearLayout, so the image
          // and spinner are skipped.
          if (layout.getChildAt(i) instanceof LinearLayout) {
            LinearLayout innerLayout = (LinearLayout) layout.getChildAt(i);
            int innerChildCount = innerLayout.getChildCount();
            for (int j = 0; j < innerChildCount; j++) {
              if (innerLayout.getChildAt(j) instanceof CheckBox) {
                CheckBox checkbox = (CheckBox) innerLayout.getChildAt(j);
                if (checked) {
                  checkbox.setChecked(true);
                } else {
                  checkbox.setChecked(false);
                }
              } else {
                styleCheckedText((TextView) innerLayout.getChildAt(j), checked);
              }
            }
          }
        }
        styleOptionGroup((LinearLayout) v, checked);
      } else {
        CheckBox cb = (CheckBox) layout.getChildAt(0);
        styleOptionText((TextView) layout.getChildAt(1), checked);
        if (checked) {
          cb.setChecked(true);
        } else {
          cb.setChecked(false);
        }
      }
    }
  }

  /**
   * Checked rows get a 6 px border in the checked color over a light gray fill; unchecked rows get
   * a 3 px border in the row background color over the same color. Child 0 is restyled only when
   * it is a TextView and the row has more than one child.
   */
  protected void styleOptionRow(RelativeLayout layout, boolean checked) {
    if (checked) {
      GradientDrawable textFieldBorder = new GradientDrawable();
      textFieldBorder.setCornerRadius(8);
      textFieldBorder.setStroke(6, resources.getColor(R.color.option_row_checked));
      textFieldBorder.setColor(Color.parseColor("#e3e3e3"));
      layout.setBackground(textFieldBorder);
      if (layout.getChildCount() > 1 && layout.getChildAt(0) instanceof TextView) {
        styleOptionText((TextView) layout.getChildAt(0), checked);
      }
    } else {
      GradientDrawable textFieldBorder = new GradientDrawable();
      textFieldBorder.setCornerRadius(8);
      textFieldBorder.setStroke(3, resources.getColor(R.color.option_row_bg));
      textFieldBorder.setColor(resources.getColor(R.color.option_row_bg));
      layout.setBackground(textFieldBorder);
      if (layout.getChildCount() > 1 && layout.getChildAt(0) instanceof TextView) {
        styleOptionText((TextView) layout.getChildAt(0), checked);
      }
    }
  }

  /**
   * A captured image is shown through the widget state and the submit button text changes to
   * match.
   */
  @Override
  public void onImageCaptured() {
    state.showImage();
    setSubmitLabel();
  }

  /**
   * Used for image comparison labels: a 6 px stroke in the checked color and a distinct text color
   * mark the choice. The accessibility label gets a "checked" or "unchecked" prefix.
   */
  protected void styleCheckedText(TextView textInput, boolean checked) {
    if (checked) {
      GradientDrawable textFieldBorder = new GradientDrawable();
      textFieldBorder.setCornerRadius(8);
      textFieldBorder.setStroke(6, resources.getColor(R.color.checked_text_stroke));
      textFieldBorder.setColor(Color.parseColor("#e3e3e3"));
      textInput.setBackground(textFieldBorder);
      textInput.setTextColor(resources.getColor(R.color.checked_text));
      ViewUtils.setAccessibilityLabel(textInput, "checked " + textInput.getText(), " radiobutton");
    } else {
      GradientDrawable textFieldBorder = new GradientDrawable();
      textFieldBorder.setCornerRadius(8);
      textFieldBorder.setStroke(3, resources.getColor(R.color.option_unchecked));
      textFieldBorder.setColor(resources.getColor(R.color.option_unchecked));
      textInput.setBackground(textFieldBorder);
      textInput.setTextColor(resources.getColor(R.color.question_text));
      ViewUtils.setAccessibilityLabel(textInput, "unchecked " + textInput.getText(), " radiobutton");
    }
  }

  /**
   * Checked and unchecked differ only in fill and stroke color; the text color stays
   * question_text. The accessibility label gets a "checked" or "unchecked" prefix.
   */
  protected void styleOptionText(TextView textInput, boolean checked) {
    if(checked) {
      GradientDrawable textFieldBorder = new GradientDrawable();
      textFieldBorder.setCornerRadius(8);
      textFieldBorder.setStroke(3, resources.getColor(R.color.option_selected));
      textFieldBorder.setColor(resources.getColor(R.color.option_selected));
      textInput.setBackground(textFieldBorder);
      textInput.setTextColor(resources.getColor(R.color.question_text));
      ViewUtils.setAccessibilityLabel(textInput, "checked " + textInput.getText(), " radiobutton");
    } else {
      GradientDrawable textFieldBorder = new GradientDrawable();
      textFieldBorder.setCornerRadius(8);
      textFieldBorder.setStroke(3, resources.getColor(R.color.option_unchecked));
      textFieldBorder.setColor(resources.getColor(R.color.option_unchecked));
      textInput.setBackground(textFieldBorder);
      textInput.setTextColor(resources.getColor(R.color.question_text));
      ViewUtils.setAccessibilityLabel(textInput, "unchecked " + textInput.getText(), " radiobutton");
    }
  }

  protected void styleOptionGroup(LinearLayout layout, boolean checked) {
    if(checked) {
      // The cast requires option_group_checked to be a layer drawable. The checked branch does not
      // restyle any child.
      LayerDrawable d = (LayerDrawable) layout.getContext().getResources().getDrawable(R.drawable.option_group_checked);
      layout.setBackground(d);
    } else {
      GradientDrawable textFieldBorder = new GradientDrawable();
      textFieldBorder.setCornerRadius(8);
      textFieldBorder.setStroke(3, resources.getColor(R.color.option_row_bg));
      textFieldBorder.setColor(resources.getColor(R.color.option_row_bg));
      layout.setBackground(textFieldBorder);
      if(layout.getChildCount() > 1 && layout.getChildAt(0) instanceof TextView) {
        styleOptionText((TextView) layout.getChildAt(0), checked);
      }
    }
  }

  void setSubmitLabel() {
    // getSubmitButton must return a button here, as its result is used without a null check.
    Button primaryButton = getSubmitButton();
    primaryButton.setText("Submit Image");
  }

  void updateTimeDisplay(double milliseconds) {
    // Formats as minutes:seconds, truncating fractions; 125,400 ms gives 2 minutes and 125 - 120 =
    // 5 seconds, so "02:05". Minutes are not capped at 59, so 3,723,000 ms shows "62:03".
    String hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) milliseconds), TimeUnit.MILLISECONDS.toSeconds((long) milliseconds) -
      TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) milliseconds)));
    timeText.setText(hms);
  }

  /**
   * A source that cannot be loaded or played keeps play off and no longer holds the answer back.
   */
  void onAudioFailed(Button submitButton) {
    JaltalioLog.log("QuestionDisplayBuilder", "could not play audio for question : " + questionData.getOriginalBody());
    playToggle.setEnabled(false);
    playToggle.setChecked(false);
    if (isPending && submitButton != null) {
      submitButton.setEnabled(true);
    }
    // Unlocks the widget as onAudioCompleted does, so a broken source does not block the answer.
    state.locked = false;
    state.refresh();
  }

  /**
   * After playback ends, the widget is unlocked, the clock shows the full length again and the
   * toggle returns to play. Starting a completed MediaPlayer plays it from the beginning.
   */
  void onAudioCompleted(Button submitButton) {
    if (isPending && submitButton != null) {
      submitButton.setEnabled(true);
    }
    state.locked = false;
    state.refresh();
    updateTimeDisplay(audioPlayer.getDuration());
    playToggle.setChecked(false);
  }

  /**
   * On pending forms links are also marked not clickable, which adds to createHtmlTextView leaving
   * out the movement method.
   */
  protected TextView createAnswerText(int paddingTop, int paddingBottom, String s) {
    TextView answerText = createHtmlTextView(paddingTop, paddingBottom, s);
    if (isPending) {
      answerText.setLinksClickable(false);
    }
    return answerText;
  }


  /**
   * render passes this button to the media builders, which check for null before enabling it.
   * setSubmitLabel uses it without a check.
   */
  abstract Button getSubmitButton();

  /**
   * Called by render before the container is stored on the widget state and refreshed.
   */
  abstract void setQuestionContainer(LinearLayout container);
}
