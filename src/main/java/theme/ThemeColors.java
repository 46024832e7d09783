package theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

/**
 * Utilities for retrieving and manipulating theme colors.
 */
public abstract class ThemeColors 
{

    /**
     * Scales the color's existing alpha by alpha/255 rather than replacing it. For example, base
     * alpha 200 with alpha 128 gives 200*128/255 = 100 after integer division.
     */
    public static int withAlpha(int baseColor, int alpha)
    {
        return ColorUtils.setAlphaComponent(baseColor, Color.alpha(baseColor) * alpha / 255);
    }

    /**
     * Falls back to defaultColor only when the attribute does not resolve.
     */
    public static int getThemeColorOrDefault(Context context, int attrOrResId, int defaultColor) 
    {
        Integer themeColor = getThemeColorOrNull(context, attrOrResId);
        return themeColor != null ? themeColor : defaultColor;
    }

    public static int getThemeColorByAttrName(Context context, int attrResId, String attrName)
    {
        TypedValue tv = MaterialAttributes.resolveTypedValueOrThrow(context, attrResId, attrName);
        return toColor(context, tv);
    }

    /**
     * Resolves through the view itself. getViewColorOrDefault resolves through the view's context
     * instead.
     */
    public static int getViewThemeColor(View view, int attrOrResId)
    {
        return toColor(view.getContext(), MaterialAttributes.resolveTypedValueOrThrow(view, attrOrResId));
    }

    public static int getViewColorOrDefault(View view, int attrOrResId, int defaultColor)
    {
        return getThemeColorOrDefault(view.getContext(), attrOrResId, defaultColor);
    }

    /**
     * Returns a theme color or null if the color cannot be found.
     */
    public static Integer getThemeColorOrNull(Context context, int attrOrResId)
    {
        TypedValue tv = MaterialAttributes.resolve(context, attrOrResId);
        // A resolved value with resourceId 0 is returned as its raw data.
        return (tv == null) ? null : toColor(context, tv);
    }

    public static ColorStateList getThemeColorStateListOrDefault(
            Context context, int attrOrResId, ColorStateList defaultColorStateList)
    {
        TypedValue tv = MaterialAttributes.resolve(context, attrOrResId);
        // Unlike getThemeColorStateList, a data value of 0 becomes a state list of color 0, not
        // the default.
        ColorStateList colorStateList = (tv != null) ? toColorStateList(context, tv) : null;
        return (colorStateList != null) ? colorStateList : defaultColorStateList;
    }

    public static ColorStateList getThemeColorStateList(
            Context context, int attrOrResId)
    {
        // Returns null when the attribute does not resolve, or when both resourceId and data are
        // 0. A literal color 0 therefore also yields null.
        TypedValue tv = MaterialAttributes.resolve(context, attrOrResId);
        if (tv == null)
        {
            return null;
        }
        else if (tv.resourceId != 0)
        {
            return ContextCompat.getColorStateList(context, tv.resourceId);
        }
        else if (tv.data != 0)
        {
            return ColorStateList.valueOf(tv.data);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns true if a color is considered "light" (using luminance).
     *
     * <p>Returns false for the color 0 too.
     */
    public static boolean isLightColor(final int color) 
    {
        // Luminance runs from 0 to 1, split at 0.5. For example, white (1.0) counts as light,
        // while mid gray 0x808080 (about 0.22) does not.
        return color != 0 && ColorUtils.calculateLuminance(color) > 0.5;
    }

    /**
     * Composite two potentially translucent colors over each other and returns the result.
     */
    public static int compositeColor(final int background, final int foreground) 
    {
        // ColorUtils takes the foreground first, so the arguments are swapped to keep this
        // method's background-then-foreground order.
        return ColorUtils.compositeColors(foreground, background);
    }

    /**
     * Blends a {@code foreground} color over a {@code background} color, and returns the
     * result.
     *
     * @param foregroundAlphaFactor percentage of alpha to retain for foreground
     */
    public static int blendWithAlpha(final int background, final int foreground,
            final float foregroundAlphaFactor) 
    {
        // The factor scales the existing alpha. For example, alpha 255 with factor 0.5 gives
        // round(127.5) = 128. The factor must keep the result within 0..255, or setAlphaComponent
        // throws.
        int fgColorWithAlpha = ColorUtils.setAlphaComponent(
                foreground, Math.round(Color.alpha(foreground) * foregroundAlphaFactor));
        return compositeColor(background, fgColorWithAlpha);
    }

    /**
     * Blends two attr or resource ID colors for a given view by using the second as the foreground
     * and the first as the background, and returns the result.
     *
     * @param foregroundAlphaFactor percentage of alpha to retain for foreground
     */
    public static int blendViewColors(View v, final int backgroundAttrOrResId,
            final int foregroundAttrOrResId, final float foregroundAlphaFactor) 
    {
        return blendWithAlpha(getViewThemeColor(v, backgroundAttrOrResId),
                getViewThemeColor(v, foregroundAttrOrResId), foregroundAlphaFactor);
    }

    /**
     * A resource reference is looked up; otherwise data is taken as the color itself.
     */
    private static int toColor(Context context, TypedValue tv)
    {
        return tv.resourceId != 0 ? ContextCompat.getColor(context, tv.resourceId) : tv.data;
    }

    private static ColorStateList toColorStateList(Context context, TypedValue tv)
    {
        return (tv.resourceId != 0) ? ContextCompat.getColorStateList(context, tv.resourceId)
                : ColorStateList.valueOf(tv.data);
    }
}
