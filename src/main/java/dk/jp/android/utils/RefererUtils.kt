/*
 * Namespace for the external referer source; as a data class, two referers with the same name are
 * equal.
 */
package dk.jp.android.utils

object RefererUtils {
    /** The site or app outside this one that sent the reader to the article. */
    data class ExternalReferer(override val name: String) : ArticleUtils.ArticleSource
}
