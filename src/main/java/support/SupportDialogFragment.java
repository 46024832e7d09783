/*
 * Hosts a caller-supplied Dialog inside an androidx DialogFragment. newInstance stores the dialog
 * and an optional cancel listener, onCreateDialog returns that dialog, and onCancel forwards
 * cancellations to the listener. When no dialog is stored, the fragment stops showing as a dialog
 * and returns a cached empty AlertDialog built from its activity.
 */
package support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.internal.Preconditions;

public class SupportDialogFragment extends DialogFragment 
{
    private Dialog dialog;
    private DialogInterface.OnCancelListener cancelListener;
    private Dialog fallbackDialog;

    /**
     * Create a SupportDialogFragment for the specified dialog object.
     *
     * @param dialog The dialog to display.
     * @param cancelListener Optional parameter specifying a callback to receive onCancel events.
     */
    public static SupportDialogFragment newInstance(Dialog dialog, DialogInterface.OnCancelListener cancelListener) 
    {
        SupportDialogFragment fragment = new SupportDialogFragment();

        dialog = (Dialog) Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        // Listeners already set on the dialog are cleared. The caller's cancel callback is then
        // reached only through onCancel.
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);
        fragment.dialog = dialog;
        if (cancelListener != null)
        {
            fragment.cancelListener = cancelListener;
        }

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        if (dialog == null)
        {
            // The dialog field is not saved in the fragment's state, so a fragment recreated
            // through its default constructor reaches this branch.
            setShowsDialog(false);

            // No dialog was supplied, so return an empty fallback dialog instead.
            if (fallbackDialog == null)
            {
                // The fallback is cached, so repeated calls return the same instance. checkNotNull
                // throws if the fragment has no activity.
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

    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
        // Without a listener, cancellation is ignored.
        if (cancelListener != null)
        {
            cancelListener.onCancel(dialogInterface);
        }
    }
}
