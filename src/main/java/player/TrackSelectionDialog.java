package player;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;

/**
 * Lets the user pick the video track (or, with no video, the audio track) of the playing stream.
 * ExoPlayer's TrackSelectionDialogBuilder applies the pick to the track selector.
 */
public class TrackSelectionDialog extends DialogFragment {
    private DefaultTrackSelector trackSelector;
    private DialogInterface.OnDismissListener onDismissListener;

    public static boolean hasTracks(DefaultTrackSelector trackSelector) {
        return rendererIndex(trackSelector) != -1;
    }

    public static TrackSelectionDialog create(DefaultTrackSelector trackSelector, DialogInterface.OnDismissListener onDismissListener) {
        TrackSelectionDialog dialog = new TrackSelectionDialog();
        dialog.trackSelector = trackSelector;
        dialog.onDismissListener = onDismissListener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TrackSelectionDialogBuilder(requireContext(), "Select tracks", trackSelector, rendererIndex(trackSelector)).build();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        onDismissListener.onDismiss(dialog);
    }

    /**
     * The first video renderer that has tracks, else the first such audio renderer, else -1.
     */
    private static int rendererIndex(DefaultTrackSelector trackSelector) {
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        int audio = -1;
        for (int i = 0; info != null && i < info.getRendererCount(); i++) {
            if (info.getTrackGroups(i).length == 0) {
                continue;
            }
            if (info.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                return i;
            }
            if (info.getRendererType(i) == C.TRACK_TYPE_AUDIO && audio == -1) {
                audio = i;
            }
        }
        return audio;
    }
}
