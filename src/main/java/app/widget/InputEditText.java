package app.widget;

import android.content.Context;
import android.widget.EditText;

/**
 * Text field placed in an EDIT message dialog: the parent's email for parental consent and the
 * typed answer for an "Other" choice.
 */
public class InputEditText extends EditText {
    public InputEditText(Context context) {
        super(context);
    }
}
