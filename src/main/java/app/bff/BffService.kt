/*
 * Reads menus, job ads, frontpages, articles, service pages and search results either from HTTP
 * endpoints through OkHttp or from JSON kept in the Room database, and parses both with one shared
 * Gson. A FeedSource picks the order of the two reads: OFFLINE reads Room only,
 * OFFLINE_WITH_FALLBACK reads Room and then the server, and any other source reads the server and
 * then Room. Service pages, menus and job ads fetched online are written back to Room in
 * background coroutines, so later offline reads can find them. Each public getter starts its work
 * on Dispatchers.IO in the caller's scope and returns a Deferred. Exceptions are logged to
 * Crashlytics through JPLog and turned into null results rather than rethrown.
 */
package app.bff

import app.api.ApiClient
import app.api.withHeader
import app.entity.FrontpageEntity
import app.helpers.ArticleIdUtils
import app.helpers.nullIfEmpty
import app.model.Article
import app.model.ContentItem
import app.model.Frontpage
import app.model.Menu
import app.model.ServicePage
import app.repository.AuthRepository
import app.repository.FeedSource
import app.search.SearchResult
import entities.ArticleEntity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dk.jp.android.app.JpApplication
import dk.jp.android.features.roomStorage.JPRoomDatabase
import dk.jp.common.JPLog
import java.util.concurrent.ConcurrentHashMap
import dao.RoomTable
import entities.ArticleSummaryEntity
import entities.JobAdsEntity
import entities.MenuEntity
import entities.ServicePageEntity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly
import bffclient.BFFService

/**
 * Getters read from the server or from the local Room database, as their FeedSource says. A null
 * Deferred or a null result means the data could not be produced, and callers must handle both.
 */
object BffService {

    /**
     * Carries the generic ServicePage type to Gson when fetchObjectOrNull parses a response body.
     */
    class ServicePageTypeToken : TypeToken<ServicePage>()

    class ModelListTypeToken : TypeToken<ServicePage>()

    /**
     * Carries the SearchResult type to Gson in parseContent.
     */
    class ContentTypeToken : TypeToken<SearchResult>()

    private object EmptyReceiverBlock : (SearchResult) -> Unit {
        override fun invoke(model: SearchResult) { }
    }

    private object NullSupplier : () -> Deferred<SearchResult?>? {
        override fun invoke(): Deferred<SearchResult?>? {
            return null
        }
    }

    /**
     * Serializes each article to JSON and writes all of them to Room in a single insertAll call.
     * An article whose JSON cannot be produced is logged and dropped, and the rest are still
     * stored. If no entity is left, or the database cannot be opened, nothing is written.
     */
    internal fun insertArticlesInRoom(pages: Map<String, Article>) {
        val insertArticles = pages
            .map { page ->
                try {
                    val value: Article? = page.value
                    var encodedModelString: String? = null
                    if (value != null) {
                        try {
                            // If serializing with the explicit type token throws, the error is
                            // logged and plain toJson(value) is tried once more before the article
                            // is dropped.
                            encodedModelString  = gson.toJson(value, ArticleTypeToken().type)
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
                    // The map key becomes the row uid, and the article's own lastModified travels
                    // with the row.
                    encodedModelString?.let { encodedModel ->
                        ArticleEntity(
                            uid = page.key,
                            encodedModel = encodedModel,
                            lastModified = page.value.lastModified
                        )
                    }
                } catch (exception: java.lang.Exception) {
                    JPLog.d(instance.crashlytics, tag, exception, "")
                    null
                }
            }
            .filterNotNull()
            .nullIfEmpty()
            ?.toTypedArray()

        insertArticles?.let { insertArticlesList ->
            getDatabase()?.let { database ->
                try {
                    // A failure here loses the whole batch, because every row goes in through the
                    // same insertAll call; the failure is only logged.
                    database.articleDao().insertAll(*insertArticlesList)
                } catch (exception: java.lang.Exception) {
                    JPLog.e(instance.crashlytics, tag, exception)
                }
            }
        }
    }

    private suspend fun getServicePageFromSource(
        scope: CoroutineScope,
        source: FeedSource,
        keyName: String,
        serviceId: String?,
    ): ServicePage? {

        //Get from cache only
        if (source == FeedSource.OFFLINE) {
            // A null Deferred and a null page both come back as null.
            return getServicePageFromRoom(scope, keyName)?.await()
        }
        //Get from cache first, otherwise from the servers with fallback
        if (source == FeedSource.OFFLINE_WITH_FALLBACK) {
            val serviceFromRoom: ServicePage? = getServicePageFromRoom(scope, keyName)?.await()
            if (serviceFromRoom != null) {
                return serviceFromRoom
            }
            // On a Room miss this re-enters getServicePageAsync with ONLINE_WITH_FALLBACK, which
            // leads back into this method's online branch with the converted id.
            return getServicePageAsync(scope, keyName, FeedSource.ONLINE_WITH_FALLBACK)?.await()
        }

        //Any other source always gets new content from the servers
        val httpUrl = ApiClient.baseUrl.newBuilder()
                .addPathSegments("capi/service")
                .addQueryParameter("serviceId", serviceId)
                .addQueryParameter("siteName", "itwatch")
                .build()

        // After a successful fetch this writes the page to Room under keyName, so a later OFFLINE
        // read of the same key finds it.
        val consumer = ServicePageStoreConsumer(
            scope = scope,
            keyName = keyName
        )
        // Used only when the fetch fails; it reads whatever Room holds under keyName.
        val supplier = ServicePageStoreSupplier(
            scope = scope,
            keyName = keyName
        )

        // A fresh builder is used for each call, because addHeader appends, and a reused builder
        // would send duplicate headers.
        val requestBuilder = Request.Builder()

        // The caller suspends until the fetch and any Room fallback have finished.
        return scope.async(Dispatchers.IO) {
            getObjectFromHttpUrlAndInvoke(
                httpUrl = httpUrl,
                scope = scope,
                builder = requestBuilder,
                consumer = consumer,
                supplier = supplier
            )
        }.await()
    }

    /**
     * Returns the fetched page after passing it to consumer; an exception thrown by consumer is
     * logged together with the URL and does not change the result. When the fetch gives null,
     * supplier's Deferred is awaited instead. A null Deferred, a null page or a throwing supplier
     * all give null.
     */
    private suspend fun CoroutineScope.getObjectFromHttpUrlAndInvoke(
        httpUrl: HttpUrl,
        scope: CoroutineScope,
        builder: Request.Builder,
        consumer: (ServicePage) -> Unit,
        supplier: (() -> Deferred<ServicePage?>?)
    ): ServicePage? {

        val result = scope.async(Dispatchers.IO) { fetchObjectOrNull(builder, httpUrl) }.await()

        //If result succeded then return immediately
        if (result != null) {
            try {
                consumer(result)
            } catch (ex: Exception) {
                instance.crashlytics.setCustomKey("url", httpUrl.toString())
                JPLog.d(instance.crashlytics, tag, ex, "")
            }
            return result

        } else {
            //Retry with fallback
            var resultFromFallback: ServicePage? = null
            try {
                resultFromFallback = supplier()?.await()
            } catch (ex: Exception) {
                instance.crashlytics.setCustomKey("url", httpUrl.toString())
                JPLog.d(instance.crashlytics, tag, ex, "")
            }

            return resultFromFallback
        }
    }

    /**
     * Builds an authenticated request and parses the body as a ServicePage. With no Firebase id
     * token, null is returned and no request is sent. Network errors, parse errors and the
     * 20-second timeout are all caught, logged together with the URL, and turned into null.
     */
    private suspend inline fun CoroutineScope.fetchObjectOrNull(builder: Request.Builder, httpUrl: HttpUrl): ServicePage? {

        val info = JpApplication.callingAppInformation

        //Ask for the user's Firebase id token
        val authToken = AuthRepository.getFirebaseIdTokenAsync(this).await() ?: return null

        val request = builder
            .addHeader("apiVersion", "ONE")
            .withHeader("firebaseIdToken", authToken)
            .withHeader("App-OS", info.appOS)
            .withHeader("App-Version", info.appVersion)
            .withHeader("App-Build-Number", info.appBuildNumber)
            .url(httpUrl)
            .build()

        // Holds the response outside the timeout block so the finally block can close it.
        val responseRef = Ref.ObjectRef<Response?>()
        try {

            //Kill after 20 seconds
            return withTimeout(20000) {

                responseRef.element = ApiClient.httpClient.newCall(request).execute()
                // A response with no body gives null.
                responseRef.element?.body?.string()?.let { json ->
                    gson.fromJson<ServicePage>(json, ServicePageTypeToken().type)
                }

            }

        } catch (ex: Exception) {
            instance.crashlytics.setCustomKey("url", request.url.toString())
            JPLog.d(instance.crashlytics, tag, ex, "")
            return null
        } finally {
            // The response is closed even when the timeout fires or parsing throws, as
            // long as the call returned one.
            responseRef.element?.let { response -> response.closeQuietly() }
        }
    }

    /**
     * Executes the request and parses the body as a SearchResult. A parse failure and a network
     * failure are caught separately, both log the URL, and both give null. The response is placed
     * in holder so that the caller can close it.
     */
    private suspend fun parseContent(holder: Ref.ObjectRef<Response?>, request: Request): SearchResult? {
        return try {
            holder.element = ApiClient.httpClient.newCall(request).execute()

            val json: String? = holder.element?.body?.string()
            val url: HttpUrl? = request.url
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
            instance.crashlytics.setCustomKey("url", request.url.toString())
            JPLog.d(instance.crashlytics, tag, exception, "")
            null
        }
    }


	/**
	 * The simple class name, used as the log tag for every JPLog call here.
	 */
	private val tag: String = BffService::class.java.simpleName
	private val gson: Gson = Gson()
	val crashlytics: FirebaseCrashlytics = Firebase.crashlytics

	/**
	 * Returns the object itself, so instance.crashlytics and crashlytics refer to the same handle.
	 */
	val instance: BffService
		get() = this

	fun getTag(): String = tag

	fun getGson(): Gson = gson

	fun getDatabase(): JPRoomDatabase? = openDatabase()

	/**
	 * The Room read gives null when the menu row is missing, its JSON is null, or parsing fails.
	 * The online path fetches capi/menu and stores the serialized menu as a MenuEntity.
	 */
	fun getMenuAsync(coroutineScope: CoroutineScope, syncMethod: FeedSource): Deferred<Menu?> {
		fun getMenuFromRoomAsync(coroutineScope: CoroutineScope): Deferred<Menu?> {
			return coroutineScope.async(Dispatchers.IO) {
				var menu: Menu? = null
				val db = openDatabase()
				if (db != null) {
					try {
						val menuRoom = db.menuDao().get()
						if (menuRoom != null) {
							val json = menuRoom.json
							menu = if (json != null) {
								try {
									gson.fromJson<Menu>(json, object : TypeToken<Menu>() {}.type)
								} catch (e: Exception) {
									JPLog.d(crashlytics, tag, e, "")
									null
								}
							} else {
								null
							}
						}
					} catch (e: Exception) {
						JPLog.d(crashlytics, tag, e, "")
					}
				}
				menu
			}
		}

		// Any exception thrown while starting the Room read becomes a null Deferred, which the
		// room lambda below treats as a miss.
		fun getMenuFromRoomOrNull(coroutineScope: CoroutineScope): Deferred<Menu?>? {
			try {
				return getMenuFromRoomAsync(coroutineScope)
			} catch (ignored: Exception) {
			}
			return null
		}

		// Example: with OFFLINE_WITH_FALLBACK and no menu row, the Room read gives null, so
		// fromSource goes on to the online fetch.
		return coroutineScope.async(Dispatchers.IO) {
			fromSource(syncMethod, {
				fetchAndStore<Menu>(coroutineScope, "capi/menu") { db, json -> db.menuDao().insert(MenuEntity(json)) }
			}) { getMenuFromRoomOrNull(coroutineScope)?.await() }
		}
	}

	/**
	 * Follows the same pattern as getMenuAsync, using capi/jobAds and JobAdsEntity. Any exception
	 * while reading the row is logged and the Room result becomes null.
	 */
	fun getJobAdsAsync(coroutineScope: CoroutineScope, syncMethod: FeedSource): Deferred<MutableList<ContentItem>?> {
		fun getJobAdsFromRoomAsync(coroutineScope: CoroutineScope): Deferred<MutableList<ContentItem>?> {
			return coroutineScope.async(Dispatchers.IO) {
				var jobAds: MutableList<ContentItem>? = null
				val db = openDatabase()
				if (db != null) {
					try {
						val jobAdsRoom = db.jobAdsDao().get()
						val json = jobAdsRoom.json
						jobAds = if (json != null) {
							try {
								gson.fromJson<MutableList<ContentItem>>(json, object : TypeToken<MutableList<ContentItem>>() {}.type)
							} catch (e: Exception) {
								JPLog.d(crashlytics, tag, e, "")
								null
							}
						} else {
							null
						}
					} catch (e: Exception) {
						JPLog.d(crashlytics, tag, e, "")
					}
				}
				jobAds
			}
		}

		fun getJobAdsFromRoomOrNull(coroutineScope: CoroutineScope): Deferred<MutableList<ContentItem>?>? {
			try {
				return getJobAdsFromRoomAsync(coroutineScope)
			} catch (ignored: Exception) {
			}
			return null
		}

		return coroutineScope.async(Dispatchers.IO) {
			fromSource(syncMethod, {
				fetchAndStore<MutableList<ContentItem>>(coroutineScope, "capi/jobAds") { db, json -> db.jobAdsDao().insert(JobAdsEntity(json)) }
			}) { getJobAdsFromRoomOrNull(coroutineScope)?.await() }
		}
	}

	/**
	 * Every id in menu.frontpageIds goes into one request. For example, ids {a, b} give
	 * capi/frontpagesMap?frontpageId=a&frontpageId=b&siteName=itwatch.
	 */
	fun getFrontpagesAsync(coroutineScope: CoroutineScope, menu: Menu, syncMethod: FeedSource): Deferred<MutableMap<String, Frontpage>?> {
		fun addFrontpageIds(builder: HttpUrl.Builder, frontpageIds: Set<String>): HttpUrl.Builder {
			frontpageIds.forEach { builder.addQueryParameter("frontpageId", it) }
			return builder
		}

		// Rows that are missing, have null JSON or fail to parse are skipped. When the database
		// opens, the result is a map, which may be empty; when it does not open, the result is
		// null.
		fun getFrontpagesFromRoomAsync(frontpageIds: Set<String>, coroutineScope: CoroutineScope): Deferred<MutableMap<String, Frontpage>?> {
			return coroutineScope.async(Dispatchers.IO) {
				var result: ConcurrentHashMap<String, Frontpage>? = null
				val db = openDatabase()
				if (db != null) {
					result = ConcurrentHashMap()
					try {
						for (frontpageId in frontpageIds) {
							val frontpageRoom = db.frontpageDao().getById(frontpageId) ?: continue
							try {
								val json = frontpageRoom.json
								val frontpage: Frontpage? = if (json != null) {
									try {
										gson.fromJson<Frontpage>(json, object : TypeToken<Frontpage>() {}.type)
									} catch (e: Exception) {
										JPLog.d(crashlytics, tag, e, "")
										null
									}
								} else {
									null
								}
								if (frontpage != null) {
									result[frontpageId] = frontpage
								}
							} catch (e: Exception) {
								JPLog.e(crashlytics, tag, e)
							}
						}
					} catch (e: Exception) {
						JPLog.e(crashlytics, tag, e)
					}
				}
				result
			}
		}

		fun getFrontpagesFromRoomOrNull(frontpageIds: Set<String>, coroutineScope: CoroutineScope): Deferred<MutableMap<String, Frontpage>?>? {
			try {
				return getFrontpagesFromRoomAsync(frontpageIds, coroutineScope)
			} catch (ignored: Exception) {
			}
			return null
		}

		val frontpageIds = menu.frontpageIds
		return coroutineScope.async(Dispatchers.IO) {
			// The Room lambda turns an empty map into null, so OFFLINE_WITH_FALLBACK goes to the
			// server when no frontpage is cached, and an online failure falls back only to a
			// non-empty cache.
			fromSource(syncMethod, {
				val url = addFrontpageIds(ApiClient.baseUrl.newBuilder().addPathSegments("capi/frontpagesMap"), frontpageIds)
				fetchFrontpages(coroutineScope, url.addQueryParameter("siteName", "itwatch").build())
			}) { getFrontpagesFromRoomOrNull(frontpageIds, coroutineScope)?.await()?.takeIf { it.isNotEmpty() } }
		}
	}

	/**
	 * An empty articleIds gives a null Deferred. Ids that toArticleId turns into null are removed
	 * only after that check, so input made up only of such ids still starts a fetch with an empty
	 * set.
	 */
	fun getArticlesAsync(coroutineScope: CoroutineScope, articleIds: Set<String>, syncMethod: FeedSource): Deferred<MutableMap<String, Article>?>? {
		val ids = articleIds.map { ArticleIdUtils.toArticleId(it, true) }.nullIfEmpty()?.filterNotNull()?.toSet()
		return if (ids == null) null else coroutineScope.async(Dispatchers.IO) { fetchArticlesBySource(syncMethod, ids, ids, coroutineScope)?.toMutableMap() }
	}

	// Stores the given articles in Room, keyed by article id
	private fun insertServicePageCoroutineAsync(page: Map<String, Article>, scope: CoroutineScope) {
		// Articles are inserted one at a time, so a failing insert is logged and the remaining
		// articles are still written. Nothing happens when the database cannot be opened.
		scope.launch(Dispatchers.IO) {
			val db = openDatabase() ?: return@launch
			for ((articleId, article) in page) {
				try {
					db.articleDao().insert(ArticleEntity(articleId, gson.toJson(article)))
				} catch (e: Exception) {
					JPLog.e(crashlytics, tag, e)
				}
			}
		}
	}

	/**
	 * Converts the id with toServicePageId and then reads according to syncMethod. The default
	 * source, OFFLINE_WITH_FALLBACK, prefers Room.
	 */
	fun getServicePageAsync(coroutineScope: CoroutineScope, servicePageId: String, syncMethod: FeedSource = FeedSource.OFFLINE_WITH_FALLBACK): Deferred<ServicePage?>? {
		fun getServicePagesFromRoomAsync(servicePageIds: List<String>, coroutineScope: CoroutineScope): Deferred<MutableMap<String, ServicePage>?> {
			return coroutineScope.async(Dispatchers.IO) {
				val result: MutableMap<String, ServicePage> = ConcurrentHashMap()
				val db = openDatabase()
				if (db != null) {
					for (id in servicePageIds) {
						try {
							val servicePageRoom = db.servicePageDao().getById(id) ?: continue
							try {
								val json = servicePageRoom.json
								var servicePage: ServicePage? = null
								if (json != null) {
									try {
										servicePage = gson.fromJson<ServicePage>(json, object : TypeToken<ServicePage>() {}.type)
									} catch (e: Exception) {
										JPLog.d(crashlytics, tag, e, "")
									}
								}
								if (servicePage == null) {
									continue
								}
								// Keyed by the page's own id, not the requested one
								result[servicePage.id] = servicePage
							} catch (e: Exception) {
								JPLog.e(crashlytics, tag, e)
							}
						} catch (e: Exception) {
							JPLog.e(crashlytics, tag, e)
						}
					}
				}
				result
			}
		}

		fun getServicePagesFromRoomOrNull(servicePageIds: List<String>, coroutineScope: CoroutineScope): Deferred<MutableMap<String, ServicePage>?>? {
			try {
				return getServicePagesFromRoomAsync(servicePageIds, coroutineScope)
			} catch (ignored: Exception) {
			}
			return null
		}

		// Looks up the requested id in a map keyed by each page's own id. For example, a request
		// for "x" whose stored page has id "y" gives {y: page}, then get("x") gives null.
		fun getServicePageFromRoomOrNullAsync(scope: CoroutineScope, servicePageId: String): Deferred<ServicePage?>? {
			try {
				// No dispatcher is given here, so this coroutine runs in the scope's own context,
				// and the Room read inside moves to IO.
				return scope.async {
					val deferred = getServicePagesFromRoomOrNull(listOf(servicePageId), scope)
					if (deferred == null) {
						null
					} else {
						val servicePageIdToServicePage = deferred.await()
						servicePageIdToServicePage?.get(servicePageId)
					}
				}
			} catch (ignored: Exception) {
			}
			return null
		}

		// Serializes the page, falling back to plain toJson as insertArticlesInRoom does, and
		// stores it under table. A null page or JSON that cannot be produced writes nothing.
		fun insertServicePagesInRoom(servicePage: ServicePage?, scope: CoroutineScope, table: String?) {
			scope.launch(Dispatchers.IO) {
				val db = openDatabase()
				if (db != null) {
					try {
						var json: String? = null
						if (servicePage != null) {
							json = try {
								gson.toJson(servicePage, object : TypeToken<ServicePage>() {}.type)
							} catch (e: Exception) {
								try {
									JPLog.e(crashlytics, tag, e)
									gson.toJson(servicePage)
								} catch (e2: Exception) {
									JPLog.d(crashlytics, tag, e2, "")
									null
								}
							}
						}
						if (json != null) {
							val roomItem = ServicePageEntity(table, json)
							db.servicePageDao().insert(roomItem)
						}
					} catch (e: Exception) {
						JPLog.e(crashlytics, tag, e)
					}
				}
			}
		}

		// When the id cannot be converted, no coroutine is started and null is returned.
		val id = ArticleIdUtils.toServicePageId(servicePageId)
		return if (id == null) null else coroutineScope.async(Dispatchers.IO) {
			// OFFLINE reads Room here; every other source goes through getServicePageFromSource.
			if (syncMethod == FeedSource.OFFLINE) getServicePageFromRoomOrNullAsync(coroutineScope, id)?.await()
			else getServicePageFromSource(coroutineScope, syncMethod, id, id)
		}
	}

	/**
	 * In path mode, "news/tech/?" loses its "/?" suffix and becomes
	 * search/news/tech?siteName=itwatch. Otherwise the URL is
	 * search?query=term&offset=0&rows=30&siteName=itwatch.
	 */
	fun getSearchAsync(coroutineScope: CoroutineScope, searchTerm: String, searchTermIsPath: Boolean = false): Deferred<SearchResult?>? {
		val url: HttpUrl = ApiClient.baseUrl.newBuilder()
			.addPathSegment("search")
			.apply {
				if (searchTermIsPath) {
					this.addEncodedPathSegments(searchTerm.removeSuffix("/?"))
				} else {
					this.addQueryParameter("query", searchTerm)
					this.addQueryParameter("offset", "0")
					this.addQueryParameter("rows", "30")
				}
			}.addQueryParameter("siteName", "itwatch").build()
		// This outer try only covers starting the coroutine. Request failures are handled inside
		// it and give a null result rather than a null Deferred.
		try {
			val parseSearchResult = { json: String -> gson.fromJson(json, SearchResult::class.java) }
			val onError = { e: Exception -> JPLog.d(crashlytics, tag, e, "") }
			val requestBuilder = Request.Builder()
			return coroutineScope.async(Dispatchers.IO) {
				try {
					// A new OkHttpClient is created without the auth and app headers used
					// elsewhere. The use block closes the response after the body has been read.
					OkHttpClient().newCall(requestBuilder.url(url).build()).execute().use { response ->
						response.body?.string()?.let(parseSearchResult)
					}
				} catch (e: Exception) {
					onError(e)
					null
				}
			}
		} catch (e: Exception) {
			crashlytics.setCustomKey("url", url.toString())
			JPLog.d(crashlytics, tag, e, "")
		}
		return null
	}

	/**
	 * Starts one IO coroutine per table, four in all, running at once; their results are
	 * discarded. Nothing happens when the database cannot be opened.
	 */
	fun prefetchTables(coroutineScope: CoroutineScope) {
		val db = openDatabase()
		if (db != null) {
			val tables = listOf<RoomTable>(db.articleDao(), db.frontpageDao(), db.jobAdsDao(), db.servicePageDao())
			tables.forEach { t ->
				prefetchTable(coroutineScope, t)
			}
		}
	}

	private fun prefetchTable(coroutineScope: CoroutineScope, roomTable: RoomTable) {
		coroutineScope.launch(Dispatchers.IO) {
			roomTable.getForPrefetch()
		}
	}

	// Mark: Article
	fun getArticleEntitiesFromRoomAsync(articleIds: Set<String>, coroutineScope: CoroutineScope): Deferred<MutableMap<String, ArticleEntity>> {
		// Ids with no row are left out, and a failing lookup is logged and skipped. The map is
		// empty when the database cannot be opened.
		return coroutineScope.async(Dispatchers.IO) {
			val result: MutableMap<String, ArticleEntity> = ConcurrentHashMap()
			val db = openDatabase()
			if (db != null) {
				for (articleId in articleIds) {
					try {
						val articleRoom = db.articleDao().getById(articleId) ?: continue
						result[articleId] = articleRoom
					} catch (e: Exception) {
						JPLog.e(crashlytics, tag, e)
					}
				}
			}
			result
		}
	}

	/**
	 * Same lookup as getArticleEntitiesFromRoomAsync, but against the summary table.
	 */
	internal fun getSummariesFromRoomAsync(articleIds: Set<String>, coroutineScope: CoroutineScope): Deferred<MutableMap<String, ArticleSummaryEntity>?> {
		return coroutineScope.async(Dispatchers.IO) {
			val result: MutableMap<String, ArticleSummaryEntity> = ConcurrentHashMap()
			val db = openDatabase()
			if (db != null) {
				for (articleId in articleIds) {
					try {
						val summaryRoom = db.articleSummaryDao().getById(articleId) ?: continue
						result[articleId] = summaryRoom
					} catch (e: Exception) {
						JPLog.e(crashlytics, tag, e)
					}
				}
			}
			result
		}
	}

	/**
	 * An exception while starting the read gives null, which callers treat as a Room miss.
	 */
	internal fun getArticlesFromRoomOrNull(articleIds: Set<String>, coroutineScope: CoroutineScope): Deferred<MutableMap<String, Article>?>? {
		try {
			return fetchArticles(articleIds, coroutineScope)
		} catch (ignored: Exception) {
		}
		return null
	}

	// Full articles take precedence over summaries
	private fun fetchArticles(all: Set<String>, coroutineScope: CoroutineScope): Deferred<MutableMap<String, Article>> {
		// The full-article reads finish before the summary reads begin. Example: an id with both
		// rows uses the article JSON, an id with only a summary uses the summary JSON, and an id
		// with neither row is skipped. JSON that Gson parses to null, or that fails to parse, is
		// skipped as well.
		return coroutineScope.async(Dispatchers.IO) {
			val articles = getArticleEntitiesFromRoomAsync(all, coroutineScope).await()
			val summaries = getSummariesFromRoomAsync(all, coroutineScope).await()
			val result: MutableMap<String, Article> = ConcurrentHashMap()
			for (articleId in all) {
				val json = articles?.get(articleId)?.json ?: summaries?.get(articleId)?.json ?: continue
				try {
					val article: Article = gson.fromJson(json, Article::class.java) ?: continue
					result[articleId] = article
				} catch (e: Exception) {
					JPLog.e(crashlytics, tag, e)
				}
			}
			result
		}
	}

	/** The frontpages stored in Room for [frontpageIds]; empty when none can be read. */
	fun getFrontpagesFromRoom(frontpageIds: Set<String>, scope: CoroutineScope): Deferred<Map<String, Frontpage>> =
		scope.async(Dispatchers.IO) { getFrontpagesAsync(scope, Menu(frontpageIds = frontpageIds), FeedSource.OFFLINE).await().orEmpty() }

	/**
	 * Routes through getServicePageAsync with OFFLINE, so the key is converted by toServicePageId
	 * and only Room is read.
	 */
	private fun getServicePageFromRoom(scope: CoroutineScope, keyName: String): Deferred<ServicePage?>? =
		getServicePageAsync(scope, keyName, FeedSource.OFFLINE)

	/** Stores a fetched service page in Room under [keyName]. */
	private class ServicePageStoreConsumer(private val scope: CoroutineScope, private val keyName: String) : (ServicePage) -> Unit {
		// The write is launched and not awaited, so the fetch result returns before the row is
		// stored, and a failed write is only logged.
		override fun invoke(page: ServicePage) {
			scope.launch(Dispatchers.IO) {
				try {
					openDatabase()?.servicePageDao()?.insert(ServicePageEntity(keyName, gson.toJson(page)))
				} catch (e: Exception) {
					JPLog.e(crashlytics, tag, e)
				}
			}
		}
	}

	/** Gives the service page stored in Room under [keyName], for when the server fails. */
	private class ServicePageStoreSupplier(private val scope: CoroutineScope, private val keyName: String) : () -> Deferred<ServicePage?>? {
		/**
		 * Starts a new Room read each time it is invoked.
		 */
		override fun invoke(): Deferred<ServicePage?>? = getServicePageFromRoom(scope, keyName)
	}

	/**
	 * As getServicePageFromSource does: OFFLINE reads [room] only, OFFLINE_WITH_FALLBACK [room] and
	 * then [online], every other source [online] and then [room].
	 */
	private suspend fun <T> fromSource(source: FeedSource, online: suspend () -> T?, room: suspend () -> T?): T? = when (source) {
		// A null result from either lambda counts as a miss, so for example OFFLINE_WITH_FALLBACK
		// with a null Room read calls online().
		FeedSource.OFFLINE -> room()
		FeedSource.OFFLINE_WITH_FALLBACK -> room() ?: online()
		else -> online() ?: room()
	}

	/** Fetches [path] from the server; on success its JSON is stored with [store] (a failed store is only logged). */
	private suspend inline fun <reified T> fetchAndStore(scope: CoroutineScope, path: String, noinline store: (JPRoomDatabase, String) -> Unit): T? {
		// For example, path capi/menu gives baseUrl/capi/menu?siteName=itwatch.
		val url = ApiClient.baseUrl.newBuilder().addPathSegments(path).addQueryParameter("siteName", "itwatch").build()
		// The fallback lambda gives null, so a failed fetch returns null here and fromSource
		// decides whether Room is read next.
		return BFFService.getObjectFromHttpUrlAndInvokeAsync<T>(url, scope, Request.Builder(), { openDatabase()?.let { store(it, gson.toJson(this)) } }) { null }.await()
	}

	/** Fetches the frontpages at [url] and stores them in Room; null when the fetch fails. */
	private suspend fun fetchFrontpages(scope: CoroutineScope, url: HttpUrl): MutableMap<String, Frontpage>? {
		// A failed fetch returns null before anything is stored.
		val frontpages = fetchFrontpagesOrNull(scope, Request.Builder(), url) ?: return null
		frontpages.storeInRoom()
		// Entries with a null page are dropped; for example {a: pageA, b: null} becomes {a:
		// pageA}.
		return frontpages.mapNotNull { (id, page) -> page?.let { id to it } }.toMap(ConcurrentHashMap())
	}

	/**
	 * Nothing is cached here; each call asks JPRoomDatabase.getInstance again, and a null result
	 * makes callers skip their database work.
	 */
	private fun openDatabase(): JPRoomDatabase? {
		return JPRoomDatabase.getInstance(JpApplication.getInstance().applicationContext)
	}
}
