/*
 * Holds one article for the article screen. setArticleDataWithSyncMethod records the id and
 * source, then loads the article through the repository on the main dispatcher and publishes it
 * through articleLiveData. hasTheArticleBeenUpdated fetches the same id again from the online
 * source and compares its lastModified with the copy already loaded. Sign-out and activity
 * registration are passed straight to AuthManager. The id must be set before the update check,
 * because until then the check reports an update.
 */
package dk.jp.android.features.articleView

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import auth.ActivityFunctions
import auth.AuthManager
import base.BaseViewModel
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import dagger.hilt.android.lifecycle.HiltViewModel
import dk.jp.android.utils.ArticleUtils
import dk.jp.common.JPLog
import app.helpers.ArticleIdUtils
import app.helpers.getSimpleClassName
import java.lang.ref.WeakReference
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.model.Article
import app.repository.FeedSource
import app.repository.Repository

@HiltViewModel
class ArticleViewModel @Inject constructor(
        private val authManager: AuthManager,
        localBroadcastManager: LocalBroadcastManager,
        private var firestoreRepository: Repository
) : BaseViewModel(authManager, localBroadcastManager) {
    /**
     * Null until setArticleDataWithSyncMethod has stored an id. The repository decodes the id it
     * is given, so this form and the raw id find the same article.
     */
    val encodedArticleId: String?
        get() = articleId?.let {
            ArticleIdUtils.encode(it)
        }

    private var articleId: String? = null
    var articleUrl: String? = null

    /**
     * The JvmName is needed because the property articleUrl already produces a JVM setter named
     * setArticleUrl with the same signature, and the two would otherwise clash.
     */
    @JvmName("updateArticleUrl")
    fun setArticleUrl(url: String?) {
        articleUrl = url
    }
    var articleSource: ArticleUtils.ArticleSource? = null
        private set

    private val mutableArticleLiveData = MutableLiveData<Article>()

    val articleLiveData: LiveData<Article>
        get() = mutableArticleLiveData

    fun hasArticle(): Boolean {
        // This is true once the first load has published a non-null article.
        return mutableArticleLiveData.value != null
    }

    suspend fun hasTheArticleBeenUpdated(): Boolean {
        try {
            // With no id there is nothing to compare, so the answer is true. Every early exit and
            // any caught exception also end in true, so callers treat any doubt as an update.
            val articleId = encodedArticleId ?: return true
            // Force fetching article from remote backend
            val remoteArticle = firestoreRepository.getArticleWithId(
                    viewModelScope,
                    articleId,
                    FeedSource.ONLINE_WITH_FALLBACK
            ).await() ?: return true
            // If the first load has not delivered yet, value is null and the answer is true.
            val localArticle = mutableArticleLiveData.value ?: return true
            return localArticle.hasArticleBeenUpdated(remoteArticle.lastModified)
        } catch (exception: Exception) {
            // The error is logged to Crashlytics with the class name and an empty message, and
            // control then falls through to the final true.
            JPLog.error(Firebase.crashlytics, getSimpleClassName(this@ArticleViewModel), exception, "")
        }
        return true
    }

    fun signOut() {
        authManager.signOut()
    }

    fun registerActivityFunctions(neededActivityFunctionsReference: WeakReference<ActivityFunctions>) {
        authManager.registerActivityFunctions(neededActivityFunctionsReference)
    }

    fun setArticleDataWithSyncMethod(
            articleId: String,
            source: ArticleUtils.ArticleSource? = null,
            syncMethod: FeedSource = FeedSource.OFFLINE_WITH_FALLBACK
    ) {
        // The id is stored before the launch, so encodedArticleId is available at once while the
        // load is still running.
        this@ArticleViewModel.articleId = articleId
        // Running on the main dispatcher lets value be assigned directly. A null result from await
        // is published too, which leaves hasArticle false.
        viewModelScope.launch(Dispatchers.Main) {
            val article = firestoreRepository.getArticleWithId(
                    viewModelScope,
                    articleId,
                    syncMethod
            ).await()
            mutableArticleLiveData.value = article
        }
        // The source is set right after the launch, so it is in place before the article arrives.
        this@ArticleViewModel.articleSource = source
    }
}
