/*
 * Holds the single log tag shared by the article content row classes.
 */
package app.article.podcast

/** The log tag of the article content rows. */
object ArticleContentLog {
    const val tag = "ArticleContent"
}
