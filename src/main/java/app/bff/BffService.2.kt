package app.bff

import ae.addQuery
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dk.jp.android.app.JpApplication
import dk.jp.android.features.roomStorage.JPRoomDatabase
import dk.jp.common.JPLog
import java.util.concurrent.ConcurrentHashMap
import jd.RoomTable
import kd.ArticleEntity
import kd.ArticleSummaryEntity
import kd.ServicePageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import qd.Article
import qd.ContentItem
import qd.ServicePage
import rd.Frontpage
import td.Menu2
import vd.SearchResult
import app.repository.FeedSource
import app.helpers.ArticleIdUtils
import app.helpers.nullIfEmpty

/**
 * Every getter reads only from the local Room database. A null Deferred or a null result means the
 * data could not be produced, and callers must handle both.
 */
object BffService {

	private val tag: String = BffService::class.java.simpleName
	private val gson: Gson = Gson()
	val crashlytics: FirebaseCrashlytics = Firebase.crashlytics

	fun getMenuAsync(coroutineScope: CoroutineScope, syncMethod: FeedSource): Deferred<Menu2?>? {
		fun getMenuFromRoomAsync(coroutineScope: CoroutineScope): Deferred<Menu2?> {
			return coroutineScope.async(Dispatchers.IO) {
				var menu: Menu2? = null
				val db = openDatabase()
				if (db != null) {
					try {
						val menuRoom = db.menuDao().get()
						if (menuRoom != null) {
							val json = menuRoom.json
							menu = if (json != null) {
								try {
									gson.fromJson<Menu2>(json, object : TypeToken<Menu2>() {}.type)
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

		fun getMenuFromRoomOrNull(coroutineScope: CoroutineScope): Deferred<Menu2?>? {
			try {
				return getMenuFromRoomAsync(coroutineScope)
			} catch (ignored: Exception) {
			}
			return null
		}

		// The outer coroutine runs on IO and awaits an inner one. Failures inside the inner
		// coroutine are logged there and turn into a null menu rather than an exception at await.
		return coroutineScope.async(Dispatchers.IO) { getMenuFromRoomOrNull(coroutineScope)?.await() }
	}

	fun getJobAdsAsync(coroutineScope: CoroutineScope, syncMethod: FeedSource): Deferred<MutableList<ContentItem>?>? {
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
								// The TypeToken keeps ContentItem as the element type. With a raw
								// list, Gson would fill it with generic map objects instead.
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

		return coroutineScope.async(Dispatchers.IO) { getJobAdsFromRoomOrNull(coroutineScope)?.await() }
	}

	fun getFrontpagesAsync(coroutineScope: CoroutineScope, menu: Menu2, syncMethod: FeedSource): Deferred<MutableMap<String, Frontpage>?>? {
		fun addFrontpageIds(builder: HttpUrl.Builder, frontpageIds: Set<String>): HttpUrl.Builder {
			frontpageIds.forEach { builder.addQueryParameter("frontpageId", it) }
			return builder
		}

		fun getFrontpagesFromRoomAsync(frontpageIds: Set<String>, coroutineScope: CoroutineScope): Deferred<MutableMap<String, Frontpage>?> {
			return coroutineScope.async(Dispatchers.IO) {
				var result: ConcurrentHashMap<String, Frontpage>? = null
				val db = openDatabase()
				if (db != null) {
					// The result is null only when the database can't be opened. If no stored
					// frontpage matches, it is an empty map.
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
								// Missing rows and unparsable JSON are both left out, so the map
								// only holds ids whose frontpage parsed.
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
		return coroutineScope.async(Dispatchers.IO) { getFrontpagesFromRoomOrNull(frontpageIds, coroutineScope)?.await() }
	}

	fun getArticlesAsync(coroutineScope: CoroutineScope, articleIds: MutableSet<String>, syncMethod: FeedSource): Deferred<MutableMap<String, Article>?>? {
		// Ids that convert to null are dropped, and duplicates collapse in the set.
		val ids = articleIds.map { ArticleIdUtils.toArticleId(it, true) }.nullIfEmpty()?.filterNotNull()?.toSet()
		return if (ids == null) null else coroutineScope.async(Dispatchers.IO) { getArticlesFromRoomOrNull(ids, coroutineScope)?.await() }
	}

	// Stores the given articles in Room, keyed by article id
	private fun insertServicePageCoroutineAsync(page: Map<String, Article>, scope: CoroutineScope) {
		// This runs fire-and-forget. A failing insert is logged and the remaining articles are
		// still written.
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

		fun getServicePageFromRoomOrNullAsync(scope: CoroutineScope, servicePageId: String): Deferred<ServicePage?>? {
			try {
				// There is no dispatcher here, so this coroutine runs on the scope's own
				// dispatcher while the Room read itself is moved to IO.
				return scope.async {
					val deferred = getServicePagesFromRoomOrNull(listOf(servicePageId), scope)
					if (deferred == null) {
						null
					} else {
						val servicePageIdToServicePage = deferred.await()
						// The lookup uses the requested id, but entries are keyed by the stored
						// page's own id, so it only hits when the two match.
						servicePageIdToServicePage?.get(servicePageId)
					}
				}
			} catch (ignored: Exception) {
			}
			return null
		}

		fun insertServicePagesInRoom(servicePage: ServicePage?, scope: CoroutineScope, table: String?) {
			scope.launch(Dispatchers.IO) {
				val db = openDatabase()
				if (db != null) {
					try {
						var json: String? = null
						if (servicePage != null) {
							// Typed serialization is tried first. If it throws, the error is
							// logged and serialization is retried with the runtime class.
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
						// A null page or a failed serialization writes nothing.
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

		val id = ArticleIdUtils.toServicePageId(servicePageId)
		// If the id can't be converted, no coroutine is started and null is returned.
		return if (id == null) null else coroutineScope.async(Dispatchers.IO) { getServicePageFromRoomOrNullAsync(coroutineScope, id)?.await() }
	}

	fun getSearchCoroutineAsync(coroutineScope: CoroutineScope, searchTerm: String, searchTermIsPath: Boolean = false): Deferred<SearchResult?>? {
		val url: HttpUrl = HttpUrl.Builder()
			.scheme("https")
			.host("app-bff.aws.newsapp.example")
			.addPathSegment("search")
			.apply {
				if (searchTermIsPath) {
					// The term is taken as already-encoded path text. For example, "a/b/?" becomes
					// the segments search/a/b.
					this.addEncodedPathSegments(searchTerm.removeSuffix("/?"))
				} else {
					this.addQueryParameter("query", searchTerm)
					// Results are requested from offset 0 with rows=30.
					this.addQuery("offset", "0")
					this.addQuery("rows", "30")
				}
			}.addQueryParameter("siteName", "itwatch").build()
		try {
			val parseSearchResult = { json: String -> gson.fromJson(json, SearchResult::class.java) }
			val onError = { e: Exception -> JPLog.d(crashlytics, tag, e, "") }
			val requestBuilder = Request.Builder()
			return coroutineScope.async(Dispatchers.IO) {
				try {
					// use closes the response even if parsing throws. A missing body gives a null
					// result.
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
	 * The database is opened on the caller's thread. Each table is then warmed in its own IO
	 * coroutine, so the prefetches run independently.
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
	private fun getArticlesFromRoomAsyncInstance(articleIds: Set<String>, coroutineScope: CoroutineScope): Deferred<MutableMap<String, ArticleEntity>?> {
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

	private fun getSummariesFromRoomAsyncInstance(articleIds: Set<String>, coroutineScope: CoroutineScope): Deferred<MutableMap<String, ArticleSummaryEntity>?> {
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

	private fun getArticlesFromRoomOrNull(articleIds: Set<String>, coroutineScope: CoroutineScope): Deferred<MutableMap<String, Article>?>? {
		try {
			return fetchArticles(articleIds, coroutineScope)
		} catch (ignored: Exception) {
		}
		return null
	}

	// Full articles take precedence over summaries
	private fun fetchArticles(all: Set<String>, coroutineScope: CoroutineScope): Deferred<MutableMap<String, Article>> {
		return coroutineScope.async(Dispatchers.IO) {
			// The summaries query is only started after the articles query finishes, so the two
			// reads run one after the other.
			val articles = getArticlesFromRoomAsyncInstance(all, coroutineScope).await()
			val summaries = getSummariesFromRoomAsyncInstance(all, coroutineScope).await()
			val result: MutableMap<String, Article> = ConcurrentHashMap()
			for (articleId in all) {
				// Full article JSON is preferred, then summary JSON. Ids with neither are skipped.
				val json = articles?.get(articleId)?.json ?: summaries?.get(articleId)?.json ?: continue
				try {
					// Gson returns null for empty input, so blank stored JSON is skipped rather
					// than stored.
					val article: Article = gson.fromJson(json, Article::class.java) ?: continue
					result[articleId] = article
				} catch (e: Exception) {
					JPLog.e(crashlytics, tag, e)
				}
			}
			result
		}
	}

	/**
	 * This may return null, and every caller treats that as "no data" instead of failing.
	 */
	private fun openDatabase(): JPRoomDatabase? {
		return JPRoomDatabase.getInstance(JpApplication.getInstance().applicationContext)
	}
}
