package support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

/**
 * A fragment that shows a dialog object supplied by the caller.
 */
public class SimpleDialogFragment extends DialogFragment 
{
    /**
     * Stays null unless the fragment was built through newInstance.
     */
    private Dialog dialog;
    private DialogInterface.OnCancelListener cancelListener;
    private Dialog fallbackDialog;

    /**
     * Create a SimpleDialogFragment for the specified dialog object.
     *
     * @param dialog The dialog to display.
     * @param cancelListener Optional parameter specifying a callback to receive onCancel events.
     */
    public static SimpleDialogFragment newInstance(Dialog dialog,
            DialogInterface.OnCancelListener cancelListener)
    {
        SimpleDialogFragment fragment = new SimpleDialogFragment();

        // Rejects a null dialog. Clears the dialog's existing cancel and dismiss listeners, so
        // cancel events reach the caller only through onCancel below.
        dialog = (Dialog) Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        fragment.dialog = dialog;
        // With no listener the field stays null, and onCancel then does nothing.
        if (cancelListener != null)
        {
            fragment.cancelListener = cancelListener;
        }

        return fragment;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
        if (cancelListener != null)
        {
            cancelListener.onCancel(dialogInterface);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The dialog is null when the fragment was created without newInstance, such as when the
        // system recreates it. In that case the fragment stops showing a dialog.
        if (dialog == null)
        {
            setShowsDialog(false);

            // No dialog was supplied, so return an empty fallback dialog instead.
            if (fallbackDialog == null)
            {
                // Built once and reused on later calls. It needs the fragment's activity.
                fallbackDialog = new AlertDialog.Builder((Context) Preconditions.checkNotNull(getActivity())).create();
            }

            return fallbackDialog;
        }
        else
        {
            return dialog;
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) 
    {
        super.show(manager, tag);
    }
}
