/*
 * Names the kinds of page-template blocks and maps raw type names onto them.
 */
package pagetemplate

enum class ArticleBlockType {
    ARTICLE_LIST,
    BANNER,
    TRACKING_INFO,
    RECOMMENDATION_LIST,
    UNSUPPORTED;

    companion object {
        /** Matches the raw name whatever its case or separators ("articleList", "article_list"); others are UNSUPPORTED. */
        fun of(rawType: String?): ArticleBlockType {
            // Keeps letters only and upper-cases them. For example, "recommendation-list" becomes
            // RECOMMENDATIONLIST, which matches RECOMMENDATION_LIST once its underscore is
            // removed.
            val key = rawType?.filter { it.isLetter() }?.uppercase() ?: return UNSUPPORTED
            // UNSUPPORTED is skipped as a match, so it only ever comes back as the fallback.
            return values().firstOrNull { it != UNSUPPORTED && it.name.replace("_", "") == key } ?: UNSUPPORTED
        }
    }
}
