/*
 * Holds a single named int constant and has no other members or state.
 */
package app.res;

public final class StringIds {
    public static final int status_bar_notification_info_overflow = 2131886471;
}
