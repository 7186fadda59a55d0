package app.search

import model.SearchDoc

/** One page of search hits; [next] is the path of the next page, if any. */
data class SearchResult(
    val numFound: Int = 0,
    val searchDocs: List<SearchDoc>? = null,
    val next: String? = null,
)
