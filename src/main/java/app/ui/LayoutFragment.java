/*
 * Shows a single layout whose resource id is passed in through the fragment's arguments.
 * newInstance stores the id under "layout", and onCreateView reads it back and inflates it without
 * attaching it to the container.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class LayoutFragment extends Fragment {
    public static final LayoutFragment newInstance(int layout) {
        LayoutFragment f = new LayoutFragment();
        Bundle args = new Bundle();
        args.putInt("layout", layout);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = this.getArguments().getInt("layout", -1);
        return (ViewGroup) inflater.inflate(layout, container, false);
    }

}//end class LayoutFragment
