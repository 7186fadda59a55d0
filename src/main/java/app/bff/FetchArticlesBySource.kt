/*
 * Picks where articles come from: Room only, Room with an online fallback, or the server. The
 * online path attaches any stored summaries as headers and asks the server for all ids in one
 * articlesMap request. A successful result is stored in Room; when the request fails, Room is read
 * by the frontpage ids instead.
 */
package app.bff

import app.api.ApiClient
import app.model.Article
import app.repository.FeedSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import okhttp3.HttpUrl
import okhttp3.Request

/** Fetch articles based on the given [feedSource]. */
internal suspend fun fetchArticlesBySource(
    feedSource: FeedSource,
    articleIds: Set<String>,
    frontpageIds: Set<String>,
    scope: CoroutineScope
): Map<String, Article>? {
    when (feedSource) {
        FeedSource.OFFLINE -> {
            // The result is null when Room gives no deferred or no map.
            return BffService.getArticlesFromRoomOrNull(articleIds, scope)?.await()
        }
        FeedSource.OFFLINE_WITH_FALLBACK -> {
            // If Room yields null or misses an id, this falls through to an online frontpage fetch
            // by frontpageIds, not articleIds.
            val roomArticles = BffService.getArticlesFromRoomOrNull(articleIds, scope)?.await()
            // Any id missing from Room triggers the fallback; a partial offline result is never
            // returned.
            if (roomArticles != null && roomArticles.keys.containsAll(articleIds))
                // Example: with ids {a, b} and only a stored, this return is skipped and the
                // frontpage fetch below runs.
                return roomArticles
        }
        else -> {
            // Every other source goes online.
            return fetchOnline(articleIds, frontpageIds, scope)
        }
    }
    // the OFFLINE_WITH_FALLBACK case:
    return BffService.getArticlesAsync(scope, frontpageIds, FeedSource.ONLINE_WITH_FALLBACK)?.await()
}

private suspend fun fetchOnline(
    articleIds: Set<String>,
    frontpageIds: Set<String>,
    scope: CoroutineScope
): Map<String, Article>? {
    // A Room failure only drops the summary headers; the request is still sent.
    val summaries = try {
        // The await sits inside the try, so a failure while reading Room is caught as well as one
        // while starting the read.
        BffService.getSummariesFromRoomAsync(articleIds, scope).await()
    } catch (e: Exception) {
        null
    }

    val summariesJson = summaries?.mapValues { it.value.json }
    val builder = Request.Builder()
    val httpUrlBuilder = ApiClient.baseUrl.newBuilder()
        .addPathSegments("capi/articlesMap")

    // Example: ids {a, b} give one articleId query parameter per id, in set order, followed by the
    // fixed siteName parameter.
    articleIds.forEach { articleId ->
        httpUrlBuilder.addQueryParameter("articleId", articleId)
        // Only ids with a stored summary get a header.
        summariesJson?.get(articleId)?.let {
            // Locally stored summaries are sent as headers keyed by the article id
            builder.addHeader(articleId, it)
        }
    }

    val url = httpUrlBuilder.addQueryParameter("siteName", "itwatch").build()

    val storeInRoom = RoomResultHandler(scope)
    // The fallback reads Room by frontpageIds, not by the requested articleIds.
    val roomFallback = RoomFallbackProvider(frontpageIds, scope)

    // The request runs on the IO dispatcher while the caller suspends until it finishes.
    return scope.async(Dispatchers.IO) {
        fetchArticlesWithFallback(
            url,
            scope,
            builder,
            storeInRoom,
            roomFallback
        )
    }.await()
}
