/*
 * Holds named int constants that other code can use in place of raw numbers. The class has no
 * methods and no state beyond these fixed values.
 */
package app.res;

public final class AttrIds {
    /**
     * Each field is a compile-time constant, so Java copies its value into any class that reads
     * it. A changed number here takes effect there only after those classes are recompiled.
     */
    public static final int alpha = 2130968629;
    public static final int lStar = 2130969153;
    public static final int nestedScrollViewStyle = 2130969360;
    public static final int font = 2130969050;
    public static final int fontProviderAuthority = 2130969052;
    public static final int fontProviderCerts = 2130969053;
    public static final int fontProviderFetchStrategy = 2130969054;
    public static final int fontProviderFetchTimeout = 2130969055;
    public static final int fontProviderPackage = 2130969056;
    public static final int fontProviderQuery = 2130969057;
    public static final int fontProviderSystemFontFamily = 2130969058;
    public static final int fontStyle = 2130969059;
    public static final int fontVariationSettings = 2130969060;
    public static final int fontWeight = 2130969061;
    public static final int queryPatterns = 2130969436;
    public static final int shortcutMatchRequired = 2130969487;
    public static final int ttcIndex = 2130969713;
}
