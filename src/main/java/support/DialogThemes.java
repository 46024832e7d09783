/*
 * Holds one int theme resource id constant, assigned once in a static initializer.
 */
package support;

public abstract class DialogThemes 
{
    // Resource id.
    public static final int themeResId;

    static
    {
        themeResId = 2131951672;
    }
}
