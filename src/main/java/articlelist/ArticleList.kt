package articlelist

import app.tags.TaggedItem
import dk.jp.android.features.articleList.ArticleListType
import pagetemplate.ListMetadata

/**
 * One page of the article list: its rows, the layout of each row by position ([pageKeys]) and the
 * page's metadata ([section]).
 */
data class ArticleList(
    val articles: List<TaggedItem>,
    val pageKeys: Map<Int, ArticleListType>,
    val section: ListMetadata?
)
