/*
 * Tells whether a string yields no article id, by asking normalizeArticleId with true as its
 * second argument.
 */
package validation

import app.helpers.normalizeArticleId

object ArticleValidation {
    /** True when no article id can be read from [articleId] (an id or an article url). */
    @JvmStatic
    fun isInvalidArticleId(articleId: String?): Boolean = normalizeArticleId(articleId, true) == null
}
