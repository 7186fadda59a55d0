/*
 * Joins the shared BFF request helper to Room: RoomResultHandler saves a successful result, and
 * RoomFallbackProvider supplies stored articles when the request fails. Both are function objects,
 * so they can be passed where the helper expects lambdas, and a null result from the server skips
 * the save.
 */
package app.bff

import app.model.Article
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import okhttp3.HttpUrl
import okhttp3.Request
import bffclient.BFFService

/**
 * Fetches the articles at [url]. On success [onResult] gets them (a failure there is only logged);
 * otherwise the articles come from [fallback].
 */
internal suspend fun fetchArticlesWithFallback(
    url: HttpUrl,
    scope: CoroutineScope,
    builder: Request.Builder,
    onResult: (Map<String, Article>) -> Unit,
    fallback: () -> Deferred<Map<String, Article>?>?,
): Map<String, Article>? = BFFService.getObjectFromHttpUrlAndInvokeAsync<Map<String, Article>?>(url, scope, builder, { this?.let(onResult) }, fallback).await()

/** Stores fetched articles in Room. */
internal class RoomResultHandler(private val scope: CoroutineScope) : (Map<String, Article>) -> Unit {
    override fun invoke(articles: Map<String, Article>) = BffService.insertArticlesInRoom(articles)
}

/** The articles stored in Room for [articleIds], for when the server fails. */
internal class RoomFallbackProvider(
    private val articleIds: Set<String>,
    private val scope: CoroutineScope,
) : () -> Deferred<Map<String, Article>?>? {
    /**
     * Returns BffService's Deferred as it is, which may be null.
     */
    override fun invoke(): Deferred<Map<String, Article>?>? = BffService.getArticlesFromRoomOrNull(articleIds, scope)
}
