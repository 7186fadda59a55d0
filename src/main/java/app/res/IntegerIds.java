/*
 * Holds one named int constant, whose value is inlined at compile time.
 */
package app.res;

public final class IntegerIds {
    public static final int status_bar_notification_info_maxnum = 2131427370;
}
