/*
 * The adapter uses the ordinal as the view type, so reordering these entries changes every view
 * type number.
 */
package dk.jp.android.features.articleList

/** How a row of the article list is laid out; the adapter's view type is the ordinal. */
enum class ArticleListType {
    TOP_ARTICLE,
    STANDARD_ARTICLE,
    SIMPLE_ARTICLE,
    TOP_FRAPI_ARTICLE,
    STANDARD_FRAPI_ARTICLE,
    SIMPLE_FRAPI_ARTICLE,
    MOST_READ_FRAPI_ARTICLE,
    BLOCK_HEADER,
    BLOCK_HEADER_SECTION,
    JOB_AD
}
