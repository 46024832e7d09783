/*
 * A test run against an Android Context; each implementation decides what satisfies it.
 */
package app.model;

import android.content.Context;

public interface Condition {
    public boolean isSatisfied(Context context);
}
