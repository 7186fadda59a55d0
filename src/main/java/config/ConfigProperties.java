package config;

import config.y_2;
import config.z_2;

/**
 * Static accessors for property values.
 */
public final class ConfigProperties {

    // int, long and boolean values

    public static final int getIntInRange(String key, int min, int max, int fallback) {
        // The bounds and the fallback pass through unchanged, so their order must match what z_2.a
        // expects.
        return z_2.a(key, min, max, fallback);
    }

    public static final long getLongInRange(String key, long min, long max, long fallback) {
        return z_2.b(key, min, max, fallback);
    }

    public static final boolean getBooleanProperty(String key, boolean fallback) {
        return z_2.c(key, fallback);
    }

    // String values

    public static final String getStringProperty(String valueName) {
        return y_2.b(valueName);
    }

    public static final int getDefaultInt() {
        return y_2.a();
    }

    // Variants taking a mask of the arguments to fill with defaults

    public static int getIntInRangeWithDefaults(String key, int min, int max, int fallback, int defaultsMask, Object marker) {
        // This takes the same first four arguments as getIntInRange, plus the mask and marker, all
        // forwarded as given.
        return z_2.d(key, min, max, fallback, defaultsMask, marker);
    }

    public static long getLongInRangeWithDefaults(String key, long min, long max, long fallback, int defaultsMask, Object marker) {
        return z_2.e(key, min, max, fallback, defaultsMask, marker);
    }

}
