/*
 * Static helpers for converting dp to pixels, reading the display size, loading icon fonts from
 * bundled assets, adding accessibility labels and sizing a ListView to its whole content. Nothing
 * is cached: each font call creates a new Typeface from its asset file, and each size call asks
 * the window manager's default display again. The helpers share no state, so they can be called in
 * any order.
 */
package app.jaltalio;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.List;

public abstract class ViewUtils {
    /**
     * applyDimension returns a float that the cast truncates; for example 10 dp at density 1.5
     * gives 15, while 3 dp at 1.5 gives 4.5, which becomes 4.
     */
    public static int dipToPx(int dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Every id must name a TextView in the activity, since a missing one gives null and the next
     * call throws; a new Typeface is loaded for each id.
     */
    public static void setTypefaceForIds(Activity activity, List<Integer> ids) {
        for (Integer id: ids) {
            TextView tv = (TextView)activity.findViewById(id);
            tv.setTypeface(ViewUtils.getFontAwesomeTypeface(activity));
        }
    }

    public static int floatDpToPx(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Rounds instead of truncating: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5, where
        // dipToPx gives 4.
        int px = (int)(dp * metrics.density + 0.5f);
        return px;
    }

    public static Typeface getFontAwesomeTypeface(Context ctx) {
        return Typeface.createFromAsset(ctx.getAssets(), "fontawesome-webfont.ttf");
    }

    private static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static Typeface getOpenIconicTypeface(Context ctx) {
        return Typeface.createFromAsset(ctx.getAssets(), "open-iconic.ttf");
    }

    @SuppressWarnings("deprecation")
    public static int getScreenHeight(Context context) {
        Point point = new Point();
        // getSize can leave out system decorations such as the navigation bar, so the result may
        // be smaller than the physical screen.
        getWindowManager(context).getDefaultDisplay().getSize(point);
        return point.y;
    }

    @SuppressWarnings("deprecation")
    public static int getScreenWidth(Context context) {
        Point point = new Point();
        getWindowManager(context).getDefaultDisplay().getSize(point);
        return point.x;
    }

    /**
     * Same truncating conversion as dipToPx, with the arguments in the other order.
     */
    public static int dpToPxInt(Context ctx, int dpVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpVal, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Replaces any accessibility delegate already set on the view; the context parameter is a text
     * suffix here, not an Android Context.
     */
    public static void setAccessibilityLabel(View view, final String label, final String context){
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat(){
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Adds a focus action labelled with the given text and reports the role as button,
                // whatever kind of view the host is.
                AccessibilityNodeInfoCompat.AccessibilityActionCompat action =
                        new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_FOCUS, label);
                info.addAction(action);
                info.setRoleDescription("button");
            }

            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                String elementName = null;
                // On API 23 and later an EditText host contributes its current text; &&
                // short-circuits, so getAccessibilityClassName is only called once the version
                // check has passed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && host.getAccessibilityClassName().toString().contains("EditText")) {
                    elementName = ((EditText)host).getText().toString();
                }
                // No text or empty text gives label + context; otherwise text + context + label,
                // joined with nothing between. Example: label "Submit", context ", form" and text
                // "Ann" give "Ann, formSubmit".
                if((elementName == null) || (elementName.length() < 1)){
                    host.setContentDescription(label + context);
                } else{
                    host.setContentDescription(elementName + context + label);
                }
            }
        });
    }

    /**
     * Sets the height of the ListView so that all of its items are shown.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        Adapter listAdapter = listView.getAdapter();

        // Returns without changing anything when the list has no adapter.
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        // Items are measured no wider than the list is now; before the list's first layout that
        // width is 0.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // A new view is made for every item with no recycling, so the cost grows with the item
            // count.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();

            JaltalioLog.log("height: ", String.valueOf(totalHeight));
            JaltalioLog.log("height2: ", String.valueOf(desiredWidth));

        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of items, and Math.max keeps an empty adapter at zero
        // dividers. Example: 3 items of 40 px with 2 px dividers give 120 + 2 × 2 = 124.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();

    }


}
