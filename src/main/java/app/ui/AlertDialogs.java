package app.ui;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.renrinex.jaltalio.dialog.DialogMode;
import com.renrinex.jaltalio.dialog.MessageDialogFragment;
import com.renrinex.jaltalio.dialog.MessageDialogFragment.NoOpClickListener;

/**
 * Centralized utility class to display Warning, Info and Success dialogs as needed,
 * invoked at the end of a scenario when we need to prompt/post a dialog.
 *
 *
 */
public abstract class AlertDialogs {

    public static void showWarningDialog(FragmentActivity activity, String message, String title,
            View.OnClickListener onClickListener, boolean isCancelable, boolean isSilent) {
        // The default button label is "Ok".
        showWarningDialogWithButton(activity, message, title, "Ok", onClickListener, isCancelable,
                isSilent);
    }

    public static void showWarningDialogWithButton(FragmentActivity activity, String message, String title,
            String buttonLabel, View.OnClickListener onClickListener, boolean isCancelable,
            boolean isSilent) {
        // showDialog takes the title before the message, the reverse of these methods' parameters;
        // keep the swap when adding variants.
        MessageDialogFragment.showDialog(DialogMode.WARNING, title, message, activity, buttonLabel,
                onClickListener, isCancelable, isSilent);
    }

    public static void showInfoDialog(FragmentActivity activity, String message, String title,
            View.OnClickListener onClickListener, boolean isCancelable, boolean isSilent) {
        showInfoDialogWithButton(activity, message, title, "Ok", onClickListener, isCancelable,
                isSilent);
    }

    public static void showInfoDialogWithButton(FragmentActivity activity, String message, String title,
            String buttonLabel, View.OnClickListener onClickListener, boolean isCancelable,
            boolean isSilent) {
        MessageDialogFragment.showDialog(DialogMode.INFO, title, message, activity, buttonLabel,
                onClickListener, isCancelable, isSilent);
    }

    /**
     * Shows the message as a warning if it is present. If not, shows
     * the supplied default message instead.
     *
     * @param activity     to display the dialog
     * @param message      intended warning message to display if not blank
     * @param defaultValue warning message to display if message is null or blank
     * @param isSilent     passed on to the dialog
     */
    public static void showWarningOrFallback(FragmentActivity activity,
            String message, String defaultValue, boolean isSilent) {
        // Whitespace-only counts as blank, e.g. "  " shows defaultValue.
        showWarningMessage(activity, message == null || message.trim().length() == 0 ? defaultValue : message,
                isSilent);
    }


    public static void showWarningMessage(FragmentActivity activity, String message, boolean isSilent) {
        // Always titled "Warning" and cancelable, with a button that does nothing beyond closing.
        showWarningDialog(activity, message, "Warning", new NoOpClickListener(), true, isSilent);
    }

    public static void showSuccessDialog(FragmentActivity activity, String message, String title,
            View.OnClickListener onClickListener, boolean isCancelable, boolean isSilent) {
        showSuccessDialogWithButton(activity, message, title, "Ok", onClickListener, isCancelable,
                isSilent);
    }

    public static void showSuccessDialogWithButton(FragmentActivity activity, String message, String title,
            String buttonLabel, View.OnClickListener onClickListener, boolean isCancelable,
            boolean isSilent) {
        MessageDialogFragment.showDialog(DialogMode.SUCCESS, title, message, activity, buttonLabel,
                onClickListener, isCancelable, isSilent);
    }


}
