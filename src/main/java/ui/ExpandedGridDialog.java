package ui;

import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import support.SupportDialogFragment;

/**
 * Popup column of rank numbers for a ranking row. It opens just below the tapped row, or just
 * above it when the row sits in the lower half of the screen.
 */
public abstract class ExpandedGridDialog {

    /**
     * left, top and bottom are the tapped row's on-screen bounds; views are the rank labels in
     * order.
     */
    public static DialogFragment create(FragmentActivity activity, int left, int top, int bottom, TextView[] views) {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        for (TextView view : views) {
            column.addView(view);
        }
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(column);

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(scroller);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        params.x = left;
        if (bottom < screenHeight / 2) {
            params.gravity = Gravity.TOP | Gravity.START;
            params.y = bottom;
        } else {
            params.gravity = Gravity.BOTTOM | Gravity.START;
            params.y = screenHeight - top;
        }
        window.setAttributes(params);
        return SupportDialogFragment.newInstance(dialog, null);
    }
}
