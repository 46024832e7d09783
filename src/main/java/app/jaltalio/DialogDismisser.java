/*
 * Closes dialogs and dialog fragments without letting a failure escape: both methods skip null or
 * closed targets and log any exception through JaltalioLog instead of throwing it.
 */
package app.jaltalio;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

public abstract class DialogDismisser {
    /**
     * Returns null in every case, so callers can write dialog = dismissDialog(dialog) to drop
     * their reference in one step.
     */
    public static Dialog dismissDialog(DialogInterface dialog) {
        try {
            // A DialogInterface that is not a Dialog has no isShowing, so it is dismissed without
            // that check.
            if (dialog != null && (!(dialog instanceof Dialog) || ((Dialog)dialog).isShowing())) {
                dialog.dismiss();
            }

            return null;
        }
        catch (IllegalArgumentException e) {
            JaltalioLog.log("DialogDismisser", "couldn't close dialog " + e.getMessage());
            return null;
        }
        catch (Exception e) {
            JaltalioLog.log("DialogDismisser", "couldn't close dialog " + e.getMessage());
            return null;
        }
        finally {
            return null;
        }
    }

    public static void dismissFragment(DialogFragment fragment) {
        try {
            // isAdded skips fragments that were never shown or have already been removed.
            if (fragment != null && fragment.isAdded()) {
                fragment.dismiss();
            }
        } catch (IllegalArgumentException e) {
            JaltalioLog.log("DialogDismisser", "couldn't close dialog " + e.getMessage());
        } catch (Exception e) {
            JaltalioLog.log("DialogDismisser", "couldn't close dialog " + e.getMessage());
        }

    }
}
