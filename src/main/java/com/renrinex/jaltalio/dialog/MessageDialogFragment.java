/*
 * Builds and shows a frameless dialog fragment with a colored top badge, a title, a message,
 * optional input views and a column of buttons. Builder collects its settings into a plain map and
 * passes it to createFromArgs. That method copies them into fields and creates the Button objects
 * up front, so show() can wrap their click listeners before the fragment is attached. onCreateView
 * inflates the layout and adds the message, inputs and buttons in that order. onStart measures the
 * content once after layout and sets its top margin from computeTopMargin, which
 * onConfigurationChanged reuses when the keyboard hides.
 */
package com.renrinex.jaltalio.dialog;

import com.renrinex.jaltalio.R;

import app.jaltalio.JaltalioLog;
import app.jaltalio.DialogDismisser;
import app.jaltalio.ViewUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageDialogFragment  extends DialogFragment {

  /**
   * Each setter returns the builder for chaining, and nothing is created until show(). Defaults
   * are NOTICE mode, not cancelable, buttons shown, a no-op show listener and an asynchronous
   * commit.
   */
  public static class Builder {
    private DialogMode mode = DialogMode.NOTICE;
    private String title = "Communicating with ExampleCorp";
    private String message = "Example message";
    private ArrayList<String> buttonLabels = new ArrayList<>();
    private ArrayList<View.OnClickListener> buttonListeners = new ArrayList<>();
    private boolean cancelable = false;
    private boolean showButtons = true;
    private List<InputField> inputs = new ArrayList<>();
    private OnShowListener onShowListener = new NoOpOnShowListener();
    private boolean commitNow = false;

    /**
     * Labels and listeners are kept in two parallel lists matched by index. Adding a button turns
     * showButtons back on even after setShowButtons(false), so call order matters.
     */
    public Builder addButton(final String label,
                             final View.OnClickListener listener) {

      buttonLabels.add(label);
      buttonListeners.add(listener);
      showButtons = true;
      return this;
    }

    public Builder addInput(final InputField field) {
      inputs.add(field);
      return this;
    }

    /**
     * Any fragment already tagged "dialog" is removed in the same transaction, so the new dialog
     * replaces the one on screen.
     */
    public DialogFragment show(final FragmentActivity activity) {
      final FragmentManager fragmentManager = activity.getSupportFragmentManager();
      final FragmentTransaction ft = fragmentManager.beginTransaction();
      final Fragment previous = fragmentManager.findFragmentByTag("dialog");
      if (previous != null) {
        ft.remove(previous);
      }

      final Map args = new HashMap();
      args.put("mode", mode);
      args.put("title", title);
      args.put("message", message);

      if (!inputs.isEmpty()) {
        args.put("inputs", inputs);
      }

      // With buttons on but no labels, a single "Ok" button that only dismisses is used. In that
      // case createFromArgs does not read the "inputs" key, so inputs added to such a builder are
      // not shown.
      if (showButtons) {
        if (buttonLabels.isEmpty()) {
          args.put("simpleDismiss", "Ok");
        } else {
          args.put("buttonLabels", buttonLabels.toArray(new String[0]));
        }
      }

      args.put("onShow", onShowListener);

      // After this call the fragment and its Button objects exist, before any view has been
      // inflated.
      final MessageDialogFragment messageFragment =
          MessageDialogFragment.createFromArgs(activity, args);

      if (showButtons) {
        if (!buttonLabels.isEmpty()) {
          // Buttons are looked up by label, so duplicate labels share one Button and the listener
          // set last wins; for example, labels [Yes, Yes] leave only the second listener active.
          for (int index = 0; index < buttonLabels.size(); index++) {
            final String label = buttonLabels.get(index);

            final View.OnClickListener clickListener = buttonListeners.get(index);

            final Button button = (Button) messageFragment.buttons.get(label);
            // Dismissal is requested before the caller's listener runs.
            button.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(final View v) {
                DialogDismisser.dismissFragment(messageFragment);
                clickListener.onClick(v);
              }
            });
          }
        }
      }

      messageFragment.setCancelable(cancelable);
      messageFragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0);

      // When the activity is finishing, nothing is committed, including the removal of the
      // previous dialog, yet the unattached fragment is still returned.
      if (!activity.isFinishing()) {
        // commitNow adds the fragment and executes the transaction synchronously. Otherwise
        // DialogFragment.show adds it and commits the transaction to run later.
        if (commitNow) {
          ft.add(messageFragment, "dialog");
          ft.commitNow();
        } else {
          messageFragment.show(ft, "dialog");
        }
      }

      return messageFragment;
    }

    public Builder setCommitNow(boolean commitNow) {
      this.commitNow = commitNow;
      return this;
    }

    /**
     * Writes the static color shared by every MessageDialogFragment, so it applies to this dialog
     * and all later ones, not only the one this builder shows.
     */
    public Builder setButtonTextColor(int color) {
      buttonTextColor = color;
      return this;
    }

    public Builder setCancelable(boolean cancelable) {
      this.cancelable = cancelable;
      return this;
    }

    public Builder setShowButtons(boolean showButtons) {
      this.showButtons = showButtons;
      return this;
    }

    public Builder setMessage(String message) {
      this.message = message;
      return this;
    }

    public Builder setMode(DialogMode mode) {
      this.mode = mode;
      return this;
    }

    public Builder setOnShowListener(OnShowListener onShowListener) {
      this.onShowListener = onShowListener;
      return this;
    }

    public Builder setTitle(String title) {
      this.title = title;
      return this;
    }
  }

  /**
   * The showButton flag is passed to setCancelable, while the positive button is always added.
   */
  public static void showDialog(final DialogMode mode,
                                final String title,
                                final String message,
                                final FragmentActivity activity,
                                final String positiveButtonText,
                                final View.OnClickListener listener,
                                final boolean showButton,
                                final boolean commitNow) {

    new Builder()
        .setMode(mode)
        .setMessage(message)
        .setTitle(title)
        .addButton(positiveButtonText, listener)
        .setCancelable(showButton)
        .setCommitNow(commitNow)
        .show(activity);
  }

  /**
   * No buttons are added but showButtons stays true, so the dialog gets the single dismiss-only
   * "Ok" button and cannot be cancelled by back or an outside tap.
   */
  public static void showWarning(final String title,
                                 final String message,
                                 final FragmentActivity activity,
                                 final boolean commitNow) {

    new Builder()
        .setMode(DialogMode.WARNING)
        .setTitle(title)
        .setMessage(message)
        .setCommitNow(commitNow)
        .setCancelable(false)
        .show(activity);
  }

  /**
   * Shows an animated WAITING dialog with no buttons that is not cancelable, so the caller must
   * keep the returned fragment to dismiss it.
   */
  public static DialogFragment showWaiting(final String message,
                                           final FragmentActivity activity,
                                           final boolean commitNow) {

    final DialogFragment dialog = new Builder()
        .setShowButtons(false)
        .setMessage(message)
        .setCommitNow(commitNow)
        .setMode(DialogMode.WAITING)
        .show(activity);
    return dialog;
  }

  /**
   * A view to place in the dialog, with an optional size in pixels; a null width means
   * MATCH_PARENT and a null height means WRAP_CONTENT.
   */
  public static class InputField {
    public View view;
    public Integer height;
    public Integer width;

    boolean hasHeight() {
      return height != null;
    }

    boolean hasWidth() {
      return width != null;
    }
  }

  public static class NoOpClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {

    }
  }

  /**
   * Called from onStart, which can run more than once in a fragment's life, for example each time
   * the host returns to the foreground.
   */
  public interface OnShowListener {
    void onShow();
  }

  public static class NoOpOnShowListener implements OnShowListener {

    @Override
    public void onShow() {

    }
  }

  /**
   * Static, so one value serves every instance; onCreateView applies it to each button.
   */
  static int buttonTextColor = Color.WHITE;

  // Properties from arguments
  DialogMode mode = DialogMode.NOTICE;
  /**
   * Drives button backgrounds and the badge disc color. It is taken from mode unless a
   * "colorOverride" argument is given.
   */
  DialogStyle colorStyle = DialogStyle.NOTICE;
  OnShowListener onShowListener;

  // Content
  RelativeLayout contentLayout;
  String title;
  String message;

  /**
   * Maps each label to its Button in insertion order, which is the order the buttons appear.
   * createFromArgs fills it before any view exists.
   */
  Map buttons = new LinkedHashMap();
  ArrayList inputs = new ArrayList();

  // View
  TextView messageView;
  LinearLayout buttonsLayout;

  // Properties that get set
  private int contentHeight;
  /**
   * Pixel heights used by computeTopMargin; contentHeight stays 0 until the first layout pass
   * after onStart.
   */
  private int screenHeight;

  /**
   * Used for every button. It sets 10dp side margins and an 18dp top margin, against the 5dp top
   * margin styleInput gives inputs.
   */
  private void styleButton(final Context context, final InputField inputField) {

    final LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams(
            inputField.hasWidth() ?
                inputField.width :
                FrameLayout.LayoutParams.MATCH_PARENT,
            inputField.hasHeight() ?
                inputField.height :
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
    layoutParams.setMargins(
        ViewUtils.dipToPx(10, context),
        ViewUtils.dipToPx(18, context),
        ViewUtils.dipToPx(10, context),
        0);
    inputField.view.setLayoutParams(layoutParams);
  }

  /**
   * Uses the same sizing as styleButton but a 5dp top margin, so inputs sit closer to the content
   * above them.
   */
  private void styleInput(Context context, InputField inputField) {
    final LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams(
            inputField.hasWidth() ?
                inputField.width :
                FrameLayout.LayoutParams.MATCH_PARENT,
            inputField.hasHeight() ?
                inputField.height :
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
    layoutParams.setMargins(
        ViewUtils.dipToPx(10, context),
        ViewUtils.dipToPx(5, context),
        ViewUtils.dipToPx(10, context),
        0);
    inputField.view.setLayoutParams(layoutParams);

  }

  /**
   * Returns a top margin in pixels: a fixed 50 in EDIT mode, otherwise one that centers the
   * content when it fits. For example, a screen of 1920 and content of 1000 give (1920 - 1000) / 2
   * = 460. When the content is as tall as the screen or taller, the margin is 5.
   */
  private int computeTopMargin() {
    final int topMargin;

    if (mode == DialogMode.EDIT) {
      topMargin = 50;
    } else if (screenHeight > contentHeight) {
      topMargin = (screenHeight - contentHeight) / 2;
    } else {
      topMargin = 5;
    }

    return topMargin;
  }

  /**
   * Throws IllegalArgumentException when title or message is missing; Builder always supplies
   * both. The other keys are optional, and their values are cast to the expected types.
   */
  static MessageDialogFragment createFromArgs(final Context context,
                                              final Map args) {

    final MessageDialogFragment fragment = new MessageDialogFragment();

    if (args.containsKey("mode")) {
      fragment.mode = (DialogMode) args.get("mode");
    }

    // An override wins over the mode's own style. If mode is null and there is no override,
    // colorStyle keeps its NOTICE default.
    if (args.containsKey("colorOverride")) {
      fragment.colorStyle = (DialogStyle) args.get("colorOverride");
    } else if (fragment.mode != null) {
      fragment.colorStyle = fragment.mode.style;
    }

    if (args.containsKey("title")) {
      fragment.title = args.get("title").toString();
    } else {
      throw new IllegalArgumentException("Missing title");
    }

    if (args.containsKey("message")) {
      fragment.message = args.get("message").toString();
    } else {
      throw new IllegalArgumentException("Missing message");
    }

    // The dismiss-only button is keyed by its own text, and in this branch "buttonLabels" and
    // "inputs" are not read.
    if (args.containsKey("simpleDismiss")) {
      final String simpleDismissMessage = (String) args.get("simpleDismiss");

      final Button simpleDismissButton = new Button(context);
      simpleDismissButton.setText(simpleDismissMessage);
      fragment.buttons.put(simpleDismissMessage, simpleDismissButton);

      simpleDismissButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          DialogDismisser.dismissFragment(fragment);
        }
      });
    } else {
      if (args.containsKey("buttonLabels")) {
        final String[] buttonLabels = (String[]) args.get("buttonLabels");
        for (int index = 0; index < buttonLabels.length; index++) {
          final String label = buttonLabels[index];

          // Null labels are skipped. A later duplicate label replaces the earlier Button under the
          // same key and keeps its position.
          if (label != null) {
            final Button button = new Button(context);
            button.setText(label);

            fragment.buttons.put(label, button);
          }
        }
      }

      if (args.containsKey("inputs")) {
        final List inputs = (List) args.get("inputs");
        fragment.inputs.addAll(inputs);
      }
    }

    if (args.containsKey("onShow")) {
      fragment.onShowListener = (OnShowListener) args.get("onShow");
    }

    return fragment;
  }

  // Resize dialog as soon as it is created
  @Override
  public void onStart() {
    // Stretching the window to full screen lets the layout, not the window, decide where the
    // content sits.
    super.onStart();

    final Dialog thisDialog = getDialog();
    if (thisDialog != null) {
      final Window window = thisDialog.getWindow();
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

      final Context context = thisDialog.getContext();

      // screenHeight is normally already set by onCreateView; it is read here only if that left it
      // at 0.
      if (screenHeight == 0) {
        screenHeight = ViewUtils.getScreenHeight(context);
      }

    }

    {
      final ViewTreeObserver treeObserver = contentLayout.getViewTreeObserver();

      if (treeObserver.isAlive()) {
        // The listener unregisters itself on its first call, so the content is measured and the
        // margin set once per onStart, after the views have real sizes.
        treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // Get the height of the content
            MessageDialogFragment.this.contentHeight = contentLayout.getMeasuredHeight();

            JaltalioLog.log("MyDialogFragment",
                                "height = " + contentLayout.getHeight() +
                                    " measuredHeight = " + contentHeight);


            final int topMargin = computeTopMargin();
            ((FrameLayout.LayoutParams) contentLayout.getLayoutParams()).setMargins(0, topMargin, 0, 0);
          }
        });
      }
    }

    // Builder passes a no-op listener by default; this check covers a null listener set through
    // setOnShowListener.
    if (onShowListener != null) {
      onShowListener.onShow();
    }
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    final int keyboardHidden = newConfig.keyboardHidden;
    // Only the keyboard becoming hidden recalculates the margin, reusing the contentHeight
    // measured after onStart. A keyboard being shown leaves the margin as it is.
    switch (keyboardHidden) {
      case Configuration.KEYBOARDHIDDEN_NO:
        break;
      case Configuration.KEYBOARDHIDDEN_YES:
        final int topMargin = computeTopMargin();
        ((FrameLayout.LayoutParams) contentLayout.getLayoutParams()).setMargins(0, topMargin, 0, 0);
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {

    final Context context = inflater.getContext();

    this.screenHeight = ViewUtils.getScreenHeight(context);

    final ScrollView parentLayout = (ScrollView) inflater.inflate(R.layout.dialog_fragment_message, container, false);

    // The field buttonsLayout is found under contentLayout, while the local variable of the same
    // name below is found from the root. The message removal, inputs and buttons all use the local
    // one.
    contentLayout = parentLayout.findViewById(R.id.contentlayout);
    buttonsLayout = contentLayout.findViewById(R.id.buttonslayout);

    // Set up top view
    final DialogTopView topView = parentLayout.findViewById(R.id.dtTopView);
    // DialogTopView does not derive its style from mode after construction, so both fields are set
    // here before it draws.
    topView.mode = mode;
    topView.style = colorStyle;

    if (mode == DialogMode.WAITING) {
      final Animation animation = AnimationUtils.loadAnimation(context, R.anim.dialog_top_view);
      topView.startAnimation(animation);
    }

    // Set up title
    final TextView titleView = parentLayout.findViewById(R.id.dialogMessageTitle);
    // A title must be longer than one character to be shown; for example, "A" is hidden.
    if (title != null && title.length() > 1) {
      titleView.setVisibility(View.VISIBLE);
      titleView.setText(title);
    } else {
      titleView.setVisibility(View.GONE);
    }

    // Set up message

    messageView = parentLayout.findViewById(R.id.dialogMessageText);
    messageView.setText(message);
    final LinearLayout buttonsLayout = parentLayout.findViewById(R.id.buttonslayout);

    // The message view is removed when the message is null or exactly a single newline.
    if (message == null) {
      buttonsLayout.removeView(messageView);
    } else if (message.equalsIgnoreCase("\n")) {
      buttonsLayout.removeView(messageView);
    }

    // Add inputs
    for (int index = 0; index < inputs.size(); index++) {
      final InputField inputField = (InputField) inputs.get(index);

      styleInput(context, inputField);

      buttonsLayout.addView(inputField.view);
    }

    // Set up button

    final Set<Map.Entry<String, Button>> buttonEntrySet = buttons.entrySet();

    // Each button gets the style's drawable, the static text color, and the 10dp and 18dp margins
    // from styleButton, applied through a temporary InputField with no size set, which gives
    // MATCH_PARENT width and WRAP_CONTENT height.
    for (Map.Entry<String, Button> entry : buttonEntrySet) {

      final Button button = entry.getValue();

      button.setBackground(context.getResources().getDrawable(colorStyle.drawableRes));
      button.setTextColor(buttonTextColor);
      button.setAllCaps(false);

      final InputField buttonAsField = new InputField();
      buttonAsField.view = button;

      styleButton(context, buttonAsField);

      buttonsLayout.addView(button);
    }

    return parentLayout;
  }
}
