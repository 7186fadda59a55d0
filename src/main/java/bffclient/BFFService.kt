/*
 * Fetches JSON from the BFF over OkHttp, signed with a Firebase ID token and app headers, parses
 * it with Gson into the reified type, and falls back to articles stored in Room when the fetch
 * gives nothing. Each public entry point returns a Deferred started on Dispatchers.IO in the
 * caller's scope. articleUntilTime chains the parts: getObjectFromHttpUrlAndInvokeAsync runs
 * getObjectOrNullFromHttpUrlAsync, saves a successful map to Room, and otherwise reads the same
 * ids from Room. All objects share one Crashlytics instance, the Gson from JpApplication and a
 * database that may be null.
 */
package bffclient

import app.api.ApiClient
import app.api.withHeader
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dk.jp.android.app.JpApplication
import dk.jp.android.features.roomStorage.JPRoomDatabase
import dk.jp.common.JPLog
import entities.ArticleEntity
import entities.ArticleLastModifiedEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly
import app.model.Article
import app.repository.FirebaseTokenManager

object BFFService {

    val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()

    /**
     * Null when Room cannot be opened; reads then give empty maps and writes are skipped.
     */
    private val database: JPRoomDatabase? = JPRoomDatabase.getDatabase(JpApplication.instance)

    private val gson: Gson =
        JpApplication.gson

    private val tag = BFFService::class.java.simpleName

    /**
     * Fire-and-forget: the caller does not wait. Rows whose expiry lies before the current
     * epoch-millisecond time are deleted, and failures are only logged.
     */
    fun deleteExpiredEntries(scope: CoroutineScope) {
        val articleDao = database?.articleDao()
        scope.launch(Dispatchers.IO) {
            try {
                articleDao?.deleteExpired(System.currentTimeMillis())
            } catch (e: Exception) {
                JPLog.e(crashlytics, tag, e)
            }
        }
    }

    fun getArticleEntitiesFromRoomAsync(
        ids: Set<String>,
        scope: CoroutineScope,
    ): Deferred<Map<String, ArticleEntity>> = scope.async(Dispatchers.IO) {
        // A missing database and a failed query both end as an empty map, so callers cannot tell a
        // cache miss from an error.
        val entities = database?.let { db ->
            try {
                db.articleDao().getArticleEntities(ids)
            } catch (e: Exception) {
                JPLog.d(crashlytics, tag, e, "")
                null
            }
        }
        entities ?: emptyMap()
    }

    fun getArticleLastModifiedEntitiesFromRoomAsync(
        ids: Set<String>,
        scope: CoroutineScope,
    ): Deferred<Map<String, ArticleLastModifiedEntity>> = scope.async(Dispatchers.IO) {
        val entities = database?.let { db ->
            try {
                db.articleDao().getArticleLastModifiedEntities(ids)
            } catch (e: Exception) {
                JPLog.d(crashlytics, tag, e, "")
                null
            }
        }
        entities ?: emptyMap()
    }

    /**
     * The network answer wins; on a null answer (no token, timeout, failed call or parse), the ids
     * are looked up in Room instead, which may return fewer entries than were asked for.
     */
    fun articleUntilTime(
        ids: Set<String>,

        scope: CoroutineScope,

        builder: Request.Builder,

        url: HttpUrl,

        ): Deferred<Map<String, Article>?> =
        getObjectFromHttpUrlAndInvokeAsync<Map<String, Article>>(
            url,
            scope,
            builder,
            { saveArticlesToRoom(this, scope) },
            { getArticlesFromRoomAsync(ids, scope) },
        )

    private fun getArticlesFromRoomAsync(
        ids: Set<String>,
        scope: CoroutineScope,
    ): Deferred<Map<String, Article>> = scope.async(Dispatchers.IO) {
        // The result holds only ids found in Room, each converted with toArticle.
        getArticleEntitiesFromRoomAsync(ids, scope).await().mapValues { it.value.toArticle() }
    }

    private fun saveArticlesToRoom(articles: Map<String, Article>, scope: CoroutineScope) {
        // Without a database, nothing is saved and nothing is launched.
        val articleDao = database?.articleDao() ?: return
        scope.launch(Dispatchers.IO) {
            try {
                articleDao.insertArticles(articles.map { (id, article) -> ArticleEntity(id, article) })
            } catch (e: Exception) {
                JPLog.e(crashlytics, tag, e)
            }
        }
    }

    /**
     * Loads [T] from [url]; on success [onSuccess] runs on the result,
     * otherwise the deferred from [fallback] is awaited instead.
     */
    internal inline fun <reified T> getObjectFromHttpUrlAndInvokeAsync(
        url: HttpUrl,
        scope: CoroutineScope,
        builder: Request.Builder,
        noinline onSuccess: T.() -> Unit,
        noinline fallback: () -> Deferred<T>?,
    ): Deferred<T?> = scope.async(Dispatchers.IO) {
        // Null covers every failure inside the fetch, so only null decides whether the fallback is
        // used.
        val result = getObjectOrNullFromHttpUrlAsync<T>(scope, builder, url).await()
        if (result != null) {
            try {
                // An exception in onSuccess (e.g. the Room save) is logged and the fetched result
                // is still returned.
                result.onSuccess()
            } catch (e: Exception) {
                crashlytics.setCustomKey("url", url.toString())
                JPLog.d(crashlytics, tag, e, "")
            }
            return@async result
        }
        try {
            // A null fallback or a failing await both give null.
            fallback()?.await()
        } catch (e: Exception) {
            crashlytics.setCustomKey("url", url.toString())
            JPLog.d(crashlytics, tag, e, "")
            null
        }
    }

    internal inline fun <reified T> getObjectOrNullFromHttpUrlAsync(
        scope: CoroutineScope,
        builder: Request.Builder,
        url: HttpUrl,
    ): Deferred<T?> = scope.async(Dispatchers.IO) {
        val appInformation = JpApplication.callingAppInformation
        // Without a Firebase ID token no request is made
        val idToken = FirebaseTokenManager.getIdTokenAsync(this).await() ?: return@async null
        val request = builder
            .addHeader("apiVersion", "ONE")
            .withHeader("firebaseIdToken", idToken)
            .withHeader("App-OS", appInformation.appOS)
            .withHeader("App-Version", appInformation.appVersion)
            .withHeader("App-Build-Number", appInformation.appBuildNumber)
            .url(url)
            .build()

        var response: Response? = null

        try {
            // The 20-second limit covers the call and the parsing; when it expires, the timeout
            // exception is caught below and the result is null.
            withTimeout(20_000L) {
                var body: T? = null
                try {
                    response = ApiClient.httpClient.newCall(request).execute()
                    // The status code is not checked here: whatever body arrives is parsed.
                    val json = response?.body?.string()
                    if (json != null) {
                        try {
                            // The anonymous TypeToken keeps the reified type's generic arguments,
                            // e.g. Map<String, Article>, so Gson builds the right nested types.
                            body = gson.fromJson<T>(json, object : TypeToken<T>() {}.type)
                        } catch (e: Exception) {
                            crashlytics.setCustomKey("url", request.url.toString())
                            JPLog.d(crashlytics, tag, e, "")
                        }
                    }
                } catch (e: Exception) {
                    crashlytics.setCustomKey("url", request.url.toString())
                    JPLog.d(crashlytics, tag, e, "")
                }
                // Stays null when the call or the parsing failed.
                body
            }
        } catch (e: Exception) {
            crashlytics.setCustomKey("url", request.url.toString())
            JPLog.d(crashlytics, tag, e, "")
            null
        } finally {
            // Runs on every path, including timeout, so the response is closed even when parsing
            // failed.
            response?.closeQuietly()
        }
    }

}
