/*
 * Holds a single public static themeResId, which any code can read or overwrite because it is not
 * final.
 */
package app.viewmodel;

public abstract class ThemeResources {
    public static int themeResId = 2131230947;
}
