package config;

import kotlinx.coroutines.internal.SystemPropsKt;

/**
 * Static accessors for property values.
 */
public final class ConfigProperties {

    // int, long and boolean values

    public static final int getIntInRange(String key, int min, int max, int fallback) {
        // SystemPropsKt.systemProp takes the fallback before the bounds.
        return SystemPropsKt.systemProp(key, fallback, min, max);
    }

    public static final long getLongInRange(String key, long min, long max, long fallback) {
        return SystemPropsKt.systemProp(key, fallback, min, max);
    }

    public static final boolean getBooleanProperty(String key, boolean fallback) {
        return SystemPropsKt.systemProp(key, fallback);
    }

    // String values

    public static final String getStringProperty(String valueName) {
        return SystemPropsKt.systemProp(valueName);
    }

    public static final int getDefaultInt() {
        return SystemPropsKt.getAVAILABLE_PROCESSORS();
    }

    // Variants taking a mask of the arguments to fill with defaults

    public static int getIntInRangeWithDefaults(String key, int min, int max, int fallback, int defaultsMask, Object marker) {
        // This takes the same first four arguments as getIntInRange, plus the mask and marker; the
        // fallback goes before the bounds, and as in systemProp's defaults mask, bit 4 puts 1 for min
        // and bit 8 the type's MAX_VALUE for max. The marker is unused.
        return SystemPropsKt.systemProp(key, fallback, (defaultsMask & 4) != 0 ? 1 : min, (defaultsMask & 8) != 0 ? Integer.MAX_VALUE : max);
    }

    public static long getLongInRangeWithDefaults(String key, long min, long max, long fallback, int defaultsMask, Object marker) {
        return SystemPropsKt.systemProp(key, fallback, (defaultsMask & 4) != 0 ? 1L : min, (defaultsMask & 8) != 0 ? Long.MAX_VALUE : max);
    }

}
