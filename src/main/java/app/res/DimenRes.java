/*
 * Holds three int constants named for small, medium and large margin dimensions, for code that
 * needs those resource ids as plain numbers.
 */
package app.res;

public final class DimenRes {

    public static final int DIMEN_MARGIN_SMALL = 2131165357;
    public static final int DIMEN_MARGIN_MEDIUM = 2131165358;
    public static final int DIMEN_MARGIN_LARGE = 2131165359;
}
