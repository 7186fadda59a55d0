/*
 * Builds the reading list by syncing the repository, then joining each saved bookmark with its
 * cached article. The result is posted as a successful Resource for the fragment to observe. The
 * online state and the fallback flag are taken once from the repository when the view model is
 * constructed.
 */
package dk.jp.android.features.readingList

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import app.bff.Resource
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import readinglist.ReadingItem
import bookmarks.BookmarkStore
import app.repository.FeedSource
import app.repository.Repository

@HiltViewModel
class ReadingListViewModel @Inject constructor(
    private val firestoreRepo: Repository
) : ViewModel() {

    private val items = MutableLiveData<Resource<List<ReadingItem>>>()

    fun getItems(): LiveData<Resource<List<ReadingItem>>> {
        return items
    }

    private val onlineState = firestoreRepo.getSyncing()
    fun getOnlineState() = onlineState

    /**
     * Read once at construction. Later connectivity changes do not update it.
     */
    private val fallbackEnabled = firestoreRepo.isConnected()

    fun isFallbackEnabled() = fallbackEnabled


    fun loadContent(method: FeedSource) {
        viewModelScope.launch(Dispatchers.Default) {
            firestoreRepo.syncReadingList(this, method).await()
            val articleCache = firestoreRepo.getArticleCache()
            val readingItems = mutableListOf<ReadingItem>()

            // Bookmarks with no entry in the article cache are skipped. Each kept item carries the
            // date saved with its bookmark.
            BookmarkStore.getSavedArticles().forEach { (articleId, date) ->
                articleCache[articleId]?.let { article ->
                    readingItems.add(ReadingItem(article, date))
                }
            }
            items.postValue(Resource.success(readingItems))
        }
    }

}
