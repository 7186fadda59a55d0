/*
 * Maps descriptive names to fixed int values so that callers can pass a name instead of a raw
 * number. Nothing in the class is computed or changed at run time.
 */
package app.res;

public final class DimenIds {
    /**
     * The first seven values run consecutively, one apart, starting from the value on this line.
     * The notification entries below start a separate run.
     */
    public static final int compat_button_inset_horizontal_material = 2131165310;
    public static final int compat_button_inset_vertical_material = 2131165311;
    public static final int compat_button_padding_horizontal_material = 2131165312;
    public static final int compat_button_padding_vertical_material = 2131165313;
    public static final int compat_control_corner_material = 2131165314;
    public static final int compat_notification_large_icon_max_height = 2131165315;
    public static final int compat_notification_large_icon_max_width = 2131165316;
    /**
     * These fifteen values are also consecutive, each one more than the previous. None of them
     * repeats a value from the entries above, so a lookup by value finds a single name.
     */
    public static final int notification_action_icon_size = 2131165685;
    public static final int notification_action_text_size = 2131165686;
    public static final int notification_big_circle_margin = 2131165687;
    public static final int notification_content_margin_start = 2131165688;
    public static final int notification_large_icon_height = 2131165689;
    public static final int notification_large_icon_width = 2131165690;
    public static final int notification_main_column_padding_top = 2131165691;
    public static final int notification_media_narrow_margin = 2131165692;
    public static final int notification_right_icon_size = 2131165693;
    public static final int notification_right_side_padding_top = 2131165694;
    public static final int notification_small_icon_background_padding = 2131165695;
    public static final int notification_small_icon_size_as_large = 2131165696;
    public static final int notification_subtext_size = 2131165697;
    public static final int notification_top_pad = 2131165698;
    public static final int notification_top_pad_large_text = 2131165699;
}
