/*
 * Drives a paginated search screen: handleSearchQuery loads the first page, and
 * onLoadMoreRequested loads further pages using the next-page query kept in the SavedStateHandle.
 * Results build up in one mutable list, which searchResults is reset to after each change.
 * Placeholder SearchDocs, identified only by their title, are appended and stripped around each
 * fetch to show loading, no-connection and end-of-list rows. The view state name and message also
 * live in the SavedStateHandle. An AtomicBoolean loading flag and a non-null next query together
 * gate each further page request.
 */
package dk.jp.android.features.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.bff.BffService
import app.helpers.getSimpleClassName
import dk.jp.android.app.JpApplication
import dk.jp.android.features.shared.StatefullRecyclerView
import dk.jp.common.JPLog
import dk.watchmedier.itwatch.R
import kotlinx.coroutines.launch
import model.SearchDoc
import app.helpers.Connectivity
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

class SearchViewModel(private val savedStateHandle: SavedStateHandle) : ViewModel() {

    /**
     * Mutated in place, and searchResults is assigned this same instance after each change.
     */
    private val results = ArrayList<SearchDoc>()
    private val loading = AtomicBoolean(false)
    private val searchResults = MutableLiveData<List<SearchDoc>>(listOf())

    companion object {
        private const val NEXT_QUERY_KEY = "NEXT_QUERY_KEY"
        private const val STATE_NAME_KEY = "STATE_NAME_KEY"
        private const val STATE_MESSAGE_KEY = "STATE_MESSAGE_KEY"
        // Titles that tag placeholder rows; removePlaceholders strips the loading-more and
        // no-connection rows, while VIEW_NO_MORE stays in the list.
        private const val VIEW_LOADING_MORE = "VIEW_LOADING_MORE"
        private const val VIEW_NO_MORE = "VIEW_NO_MORE"
        private const val NO_CONNECTION = "NO_CONNECTION"
    }

    fun getSearchResults(): LiveData<List<SearchDoc>> = searchResults

    /**
     * The default applies only while the handle holds no value for the key.
     */
    fun getStateMessage(): LiveData<String> = savedStateHandle.getLiveData(STATE_MESSAGE_KEY, JpApplication.instance.getString(R.string.search_teaser))

    fun getStateName(): LiveData<String> = savedStateHandle.getLiveData(STATE_NAME_KEY, StatefullRecyclerView.ViewState.EMPTY.name)

    fun handleSearchQuery(query: String) {

        // LOADING is published before the coroutine starts, so the UI switches state at once.
        publishState(StatefullRecyclerView.ViewState.LOADING, null)

        viewModelScope.launch {

            loading.set(true)

            // A null deferred and a null result both lead to the error branch.
            val searchResult = BffService.instance.getSearchAsync(this, query)?.await()

            if (searchResult != null) {

                if (searchResult.numFound == 0) {
                    publishState(StatefullRecyclerView.ViewState.EMPTY, JpApplication.instance.getString(R.string.search_no_results_for, query))
                } else {
                    // addResults without keepResults clears earlier results, so a new query
                    // replaces the list and publishes NORMAL.
                    searchResult.searchDocs?.let { addResults(it) }
                }

                setNextQuery(searchResult.next)
                // With no next query this appends VIEW_NO_MORE; with one it only republishes the
                // list.
                if (searchResult.numFound != 0) addEndMarker(true)
                loading.set(false)
            } else {
                publishState(StatefullRecyclerView.ViewState.ERROR, JpApplication.instance.getString(R.string.search_general_error))
                loading.set(false)
            }
        }
    }

    fun onLoadMoreRequested(loadMore: Boolean) {
        val connected = Connectivity.isConnected()

        when {
            // Online: fetch the next page with the stored query.
            loadMore && canLoadMore() && connected -> getNextQuery()?.let { nextQuery ->
                getMoreResults(nextQuery)
            }
            // Offline: the loading row is added and then removed again, leaving one NO_CONNECTION
            // row at the end; repeated requests don't stack markers, since removePlaceholders
            // drops the earlier one.
            loadMore && canLoadMore() && !connected -> {
                showLoadingMore()
                refreshResults()
                addEndMarker(connected)
                loading.set(false)
            }
        }
    }

    fun refreshResults() {
        // Republishes only when a placeholder was actually removed.
        if (removePlaceholders()) searchResults.value = results
    }

    private fun getMoreResults(nextQuery: String) {
        viewModelScope.launch {

            loading.set(true)
            // keepResults is true, so earlier pages stay and the loading row goes below them.
            showLoadingMore()

            val searchResult = BffService.instance.getSearchAsync(this, nextQuery, true)?.await()
            if (searchResult != null) {
                searchResult.searchDocs?.let {
                    // Drops the loading row before the new page is appended.
                    refreshResults()
                    addResults(it, true)
                }
                setNextQuery(searchResult.next)
                addEndMarker(true)
                loading.set(false)
            } else {
                JPLog.error(this@SearchViewModel.getSimpleClassName(), "Error getting more results")
                loading.set(false)
                // On failure the loading row is removed. If offline, NO_CONNECTION is appended. If
                // online, the stored next query is still set, so no marker is added and the page
                // can be retried.
                refreshResults()
                addEndMarker(Connectivity.isConnected())
            }
        }
    }

    fun getNextQuery(): String? = savedStateHandle.get<String?>(NEXT_QUERY_KEY)

    /**
     * Example: loading false and a stored next query gives true; a fetch in flight or a null next
     * query gives false.
     */
    fun canLoadMore(): Boolean = loading.get() == false && getNextQuery() != null

    private fun showLoadingMore() = addResults(listOf(SearchDoc(title = VIEW_LOADING_MORE)), true)

    /**
     * VIEW_NO_MORE is added only after the last page while online, and NO_CONNECTION is always
     * added when offline. The results are published again, as the adapter shows only what it is given.
     */
    private fun addEndMarker(hasConnection: Boolean) {
        when {
            getNextQuery() == null && hasConnection -> results.add(SearchDoc(title = VIEW_NO_MORE))
            !hasConnection -> results.add(SearchDoc(title = NO_CONNECTION))
        }
        searchResults.value = results
    }

    private fun addResults(newResults: List<SearchDoc>, keepResults: Boolean = false) {
        if (!keepResults) results.clear()
        // Strips placeholders so loading or no-connection rows never stay between pages.
        removePlaceholders()
        results.addAll(newResults)
        searchResults.value = results
        // Every add, including the loading placeholder, sets NORMAL and clears the message.
        publishState(StatefullRecyclerView.ViewState.NORMAL, null)
    }

    private fun setNextQuery(nextQuery: String?) {
        // Kept in the handle so paging survives recreation; null means there are no further pages.
        savedStateHandle.set(NEXT_QUERY_KEY, nextQuery)
    }

    fun removePlaceholders(): Boolean = results.removeAll { result -> result.title == VIEW_LOADING_MORE || result.title == NO_CONNECTION }

    private fun publishState(state: StatefullRecyclerView.ViewState, message: String?) {
        savedStateHandle.getLiveData<String?>(STATE_MESSAGE_KEY).value = message
        savedStateHandle.getLiveData<String>(STATE_NAME_KEY).value = state.name
    }
}
