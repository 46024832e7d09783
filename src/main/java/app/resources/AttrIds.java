/*
 * Holds three theme attribute resource ids as fixed integer constants.
 */
package app.resources;

/**
 * Holds attribute resource ids.
 *
 */
public abstract class AttrIds {
    public static final int themeAttrPrimary = 2130968630;
    public static final int themeAttrAccent = 2130969246;
    public static final int themeAttrSurface = 2130969493;
}
