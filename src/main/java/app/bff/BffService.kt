package app.bff

import app.api.ApiClient
import app.api.withHeader
import app.helpers.nullIfEmpty
import app.model.Article
import app.model.ServicePage
import app.repository.AuthRepository
import app.repository.FeedSource
import app.search.SearchResult
import app.storage.ArticleEntity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import dk.jp.android.app.JpApplication
import dk.jp.common.JPLog
import ii.a0_2
import ii.c0_2
import ii.v_2
import ki.b_2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout
import wa.a_2

class BffService {

    class ModelTypeToken : a_2<ServicePage>()

    class ArticleMapTypeToken : a_2<Article>()

    class ModelListTypeToken : a_2<ServicePage>()

    class ContentTypeToken : a_2<SearchResult>()

    private object EmptyReceiverBlock : (SearchResult) -> Unit {
        override fun invoke(model: SearchResult) { }
    }

    /**
     * As a supplier, this makes the fallback step always yield null.
     */
    private object NullSupplier : () -> Deferred<SearchResult?>? {
        override fun invoke(): Deferred<SearchResult?>? {
            return null
        }
    }

    private fun insertArticlesInRoom(pages: Map<String, Article>) {
        val insertArticles = pages
            .map { page ->
                try {
                    val gson: Gson = this.gson
                    val tag: String = this.TAG
                    val crashlytics: FirebaseCrashlytics = instance.crashlytics
                    val value: Article? = page.value
                    var encodedModelString: String? = null
                    if (value != null) {
                        try {
                            // If serialising with the declared type fails, it is logged and tried
                            // again with the value's runtime type. If that also fails, the entry
                            // is left out.
                            encodedModelString  = gson.toJson(value, ArticleMapTypeToken().type)
                        } catch (exception: Exception) {
                            try {
                                JPLog.e(crashlytics, tag, exception)
                                encodedModelString = gson.toJson(value)
                            } catch (exception: Exception) {
                                //This should not happen
                                JPLog.d(crashlytics, tag, exception, "")
                            }
                        }
                    }
                    // Entries with no encoded model become null and are removed by filterNotNull,
                    // so one bad article never stops the rest.
                    encodedModelString?.let { encodedModel ->
                        ArticleEntity(
                            uid = page.key,
                            encodedModel = encodedModel,
                            lastModified = page.value.lastModified
                        )
                    }
                } catch (exception: java.lang.Exception) {
                    JPLog.d(instance.crashlytics, this.TAG, exception, "")
                    null
                }
            }
            .filterNotNull()
            .nullIfEmpty()
            ?.toTypedArray()

        insertArticles?.let { insertArticlesList ->
            getDatabase(instance)?.let { database ->
                try {
                    // A failed batch insert is only logged, and nothing is stored for this call.
                    database.wordDao().insertAll(*insertArticlesList)
                } catch (exception: java.lang.Exception) {
                    JPLog.e(instance.crashlytics, TAG, exception)
                }
            }
        }
    }

    private suspend fun getServicePageFromSource(
        scope: CoroutineScope,
        source: FeedSource,
        keyName: String,
        urlExtraPart: String?,
    ): ServicePage? {

        //Get from cache only
        if (source == FeedSource.OFFLINE) {
            // Returns null when nothing is cached for keyName, and no network call is ever made.
            return getServicePageFromRoom(scope, keyName)?.await()
        }
        //Get from cache first, otherwise from the servers with fallback
        if (source == FeedSource.OFFLINE_WITH_FALLBACK) {
            val serviceFromRoom: ServicePage? = getServicePageFromRoom(scope, keyName)?.await()
            if (serviceFromRoom != null) {
                return serviceFromRoom
            }
            // The retry uses ONLINE_WITH_FALLBACK rather than this source, so a cache miss cannot
            // send it back to the cache.
            return getServicePageAsync(scope, keyName, FeedSource.ONLINE_WITH_FALLBACK)?.await()
        }

        //Any other source always gets new content from the servers
        val httpUrl = v_2.a_2()
                .w("https")
                .l("app-bff.aws.example")
                .a("capi/service")
                .b("serviceId", urlExtraPart)
                .b("siteName", "itwatch")
                .f()

        val consumer = JobsStoreConsumer(
            scope = scope,
            keyName = keyName
        )
        val supplier = JobsStoreSupplier(
            scope = scope,
            keyName = keyName
        )

        val resultHolderBuilder = a0_2.a_2()

        return scope.async(Dispatchers.IO) {
            getObjectFromHttpUrlAndInvoke(
                httpUrl = httpUrl,
                scope = scope,
                builder = resultHolderBuilder,
                consumer = consumer,
                supplier = supplier
            )
        }.await()
    }

    private suspend fun CoroutineScope.getObjectFromHttpUrlAndInvoke(
        httpUrl: v_2,
        scope: CoroutineScope,
        builder: a0_2.a_2,
        consumer: (ServicePage) -> Unit,
        supplier: (() -> Deferred<ServicePage?>?)
    ): ServicePage? {

        val job = scope.async(Dispatchers.IO) { fetchObjectOrNull(builder, httpUrl) }

        val result = job.await()

        //If result succeded then return immediately
        if (result != null) {
            try {
                // A failing consumer is only logged. The fetched page is still returned.
                consumer(result)
            } catch (ex: Exception) {
                instance.crashlytics.setCustomKey("url", httpUrl.toString())
                JPLog.d(instance.crashlytics, TAG, ex, "")
            }
            return result

        } else {
            //Retry with fallback
            var resultFromFallback: ServicePage? = null
            try {
                // The supplier may return no Deferred at all, and then the result is null.
                resultFromFallback = supplier()?.await()
            } catch (ex: Exception) {
                instance.crashlytics.setCustomKey("url", httpUrl.toString())
                JPLog.d(instance.crashlytics, TAG, ex, "")
            }

            return resultFromFallback
        }
    }

    private suspend inline fun CoroutineScope.fetchObjectOrNull(builder: a0_2.a_2, httpUrl: v_2): ServicePage? {

        val info = JpApplication.callingAppInfo

        //Ask for the user's Firebase id token
        val authToken = AuthRepository.getFirebaseIdTokenAsync(this).await() ?: return null

        val request = builder
            .a("apiVersion", "ONE")
            .withHeader("firebaseIdToken", authToken)
            .withHeader("App-OS", info.appOS)
            .withHeader("App-Version", info.appVersion)
            .withHeader("App-Build-Number", info.appBuildNumber)
            .m(httpUrl)
            .b()

        // The response is held outside the timeout block so the finally clause can still reach it
        // after the block is cancelled or fails.
        val responseRef = Ref.ObjectRef<c0_2?>()
        try {

            //Kill after 20 seconds
            return withTimeout(20000) {

                responseRef.element = ApiClient.httpClient.a(request).l()
                responseRef.element?.a()?.n()?.let { json ->
                    gson.fromJson<ServicePage>(json, ModelTypeToken().type)
                }

            }

        } catch (ex: Exception) {
            instance.crashlytics.setCustomKey("url", request.i().toString())
            JPLog.d(instance.crashlytics, TAG, ex, "")
            return null
        } finally {
            // The response is handed to b_2.j even when the timeout fires or parsing throws, as
            // long as the call returned one.
            responseRef.element?.let { response -> b_2.j(response) }
        }
    }

    private suspend fun parseContent(holder: Ref.ObjectRef<c0_2?>, request: a0_2): SearchResult? {
        return try {
            holder.element = ApiClient.httpClient.a(request).l()

            val gson: Gson = this.gson
            val json: String? = holder.element?.a()?.n()
            val tag: String = this.TAG
            val crashlytics: FirebaseCrashlytics = instance.crashlytics
            val url: v_2? = request.i()
            // This inner catch handles only parse errors. Failures of the call or the body read
            // fall to the outer catch, and both cases return null.
            json?.let {
                try {
                    gson.fromJson<SearchResult>(it, ContentTypeToken().type)
                } catch (exception: java.lang.Exception) {
                    url?.let { requestUrl -> crashlytics.setCustomKey("url", requestUrl.toString()) }
                    JPLog.d(crashlytics, tag, exception, "")
                    null
                }
            }
        } catch (exception: java.lang.Exception) {
            instance.crashlytics.setCustomKey("url", request.i().toString())
            JPLog.d(instance.crashlytics, TAG, exception, "")
            null
        }
    }
}
