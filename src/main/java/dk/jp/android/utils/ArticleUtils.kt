/*
 * Namespace for ArticleSource; anything implementing it must also be Serializable.
 */
package dk.jp.android.utils

import java.io.Serializable

object ArticleUtils {
    /** Where an opened article came from; its name goes to analytics as the article's source. */
    interface ArticleSource : Serializable {
        val name: String
    }
}
