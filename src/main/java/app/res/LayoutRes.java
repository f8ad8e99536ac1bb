/*
 * Holds a single int constant, LAYOUT_ID, for code that needs that layout resource id as a plain
 * number.
 */
package app.res;

public final class LayoutRes {

    public static final int LAYOUT_ID = 2130969459;

}
