/*
 * Loads stored article entities for the given ids, parses each entity's JSON into an Article, and
 * returns a map keyed by article id.
 */
package app.bff

import app.model.Article
import dk.jp.common.JPLog
import kotlinx.coroutines.CoroutineScope

internal suspend fun articlesFromRoomContinuation(
    articleIds: Set<String>,
    scope: CoroutineScope
): Map<String, Article> {
    return BffService.getArticleEntitiesFromRoomAsync(articleIds, scope).await().mapValues { (_, v) ->
        v.json?.let { json ->
            try {
                val type = ArticleTypeToken().type
                BffService.getGson().fromJson<Article>(json, type)
            } catch (e: Exception) {
                JPLog.d(BffService.crashlytics, BffService.getTag(), e, "")
                null
            }
        }
    }.mapNotNull { (articleId, article) -> article?.let { articleId to it } }.toMap()
}
