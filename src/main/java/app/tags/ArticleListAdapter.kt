/*
 * Binds a flat list of tagged items to RecyclerView rows. A row's layout comes from the page-key
 * map when its position has an entry, and from the item's class otherwise. The enum ordinal serves
 * as the view type, and onCreateViewHolder maps it back by index. setItems and the attach
 * callbacks keep a LiveData that is true only while attached with rows. The sticky-header methods
 * scan back from a position to the nearest header row.
 */
package app.tags

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import app.model.Article
import app.model.ContentItem
import app.model.FrapiArticle
import articleholder.ArticleHolder
import dk.jp.android.features.articleList.ArticleListType
import dk.watchmedier.itwatch.R
import holders.BaseHolder
import java.util.concurrent.atomic.AtomicBoolean
import articlelist.HeaderItem
import stickyheader.StickyHeaderAdapter

/** The article list's adapter under the name the list fragment declares it by. */
typealias ArticleAdapter = ArticleListAdapter

/**
 * Shows an article list: articles, frontpage teasers, job ads and the headers between them, each laid
 * out as its page key (the type stored under its position) says. Headers stay pinned while scrolled past.
 */
class ArticleListAdapter : RecyclerView.Adapter<BaseHolder>(), StickyHeaderAdapter {
    /**
     * Holds a copy of what setItems received, so later changes to the caller's list do not shift
     * positions under the adapter.
     */
    private var items: List<TaggedItem> = emptyList()
    /**
     * Keyed by adapter position. Positions missing from the map fall back to the class-based
     * choice in typeAt.
     */
    private var pageKeys: Map<Int, ArticleListType> = emptyMap()
    private var recyclerView: RecyclerView? = null
    /** True while the adapter is attached to a list and has rows to show. */
    private val attached = MutableLiveData(false)
    /**
     * Setting an empty list clears it; it is set through the reference that sectionLoaded() hands
     * out.
     */
    private val sectionLoaded = AtomicBoolean(false)

    fun setItems(items: List<TaggedItem>) {
        this.items = items.toList()
        if (items.isEmpty()) sectionLoaded.set(false)
        // While detached, recyclerView is null, so the value stays false until
        // onAttachedToRecyclerView evaluates it again.
        attached.value = recyclerView != null && items.isNotEmpty()
    }

    fun setPageKeys(pageKeys: Map<Int, ArticleListType>) {
        this.pageKeys = pageKeys.toMap()
    }

    fun syncLiveData(): MutableLiveData<Boolean> = attached

    /** Set once the section's content has been shown. */
    fun sectionLoaded(): AtomicBoolean = sectionLoaded

    /**
     * A page key wins over the item's class. For example, a FrapiArticle keyed TOP_FRAPI_ARTICLE
     * keeps that type, while one without a key becomes STANDARD_FRAPI_ARTICLE. Any other class,
     * Article included, becomes STANDARD_ARTICLE.
     */
    private fun typeAt(position: Int): ArticleListType = pageKeys[position] ?: when (items[position]) {
        is HeaderItem -> ArticleListType.BLOCK_HEADER
        is FrapiArticle -> ArticleListType.STANDARD_FRAPI_ARTICLE
        is ContentItem -> ArticleListType.JOB_AD
        else -> ArticleListType.STANDARD_ARTICLE
    }

    override fun getItemCount() = items.size

    /**
     * The ordinal is turned back into the enum by index in onCreateViewHolder, so the two methods
     * must use the same enum.
     */
    override fun getItemViewType(position: Int) = typeAt(position).ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder {
        val type = ArticleListType.values()[viewType]
        val inflater = LayoutInflater.from(parent.context)
        // Both header types share one layout. Article types get an ArticleHolder whose flag is
        // false only for TOP_ARTICLE, and JOB_AD gets a LinkHolder. Every other type, such as the
        // FRAPI variants, gets a FrapiArticleHolder.
        return when (type) {
            ArticleListType.BLOCK_HEADER, ArticleListType.BLOCK_HEADER_SECTION ->
                HeaderHolder(inflater.inflate(R.layout.list_item_header, parent, false))
            ArticleListType.TOP_ARTICLE, ArticleListType.STANDARD_ARTICLE, ArticleListType.SIMPLE_ARTICLE ->
                ArticleHolder(inflater.inflate(layoutFor(type), parent, false), type != ArticleListType.TOP_ARTICLE)
            ArticleListType.JOB_AD -> LinkHolder(inflater.inflate(R.layout.list_item_article, parent, false))
            else -> FrapiArticleHolder(inflater.inflate(layoutFor(type), parent, false))
        }
    }

    /**
     * Only the two TOP types use the top layout; for example, SIMPLE_ARTICLE and
     * MOST_READ_FRAPI_ARTICLE fall back to the standard one.
     */
    private fun layoutFor(type: ArticleListType) = when (type) {
        ArticleListType.TOP_ARTICLE, ArticleListType.TOP_FRAPI_ARTICLE -> R.layout.list_item_article_top
        else -> R.layout.list_item_article
    }

    override fun onBindViewHolder(holder: BaseHolder, position: Int) {
        val item = items[position]
        // Each cast uses as?, so a holder whose item has a different class is left unbound.
        when (holder) {
            is ArticleHolder -> (item as? Article)?.let { holder.bind(it, typeAt(position)) }
            is FrapiArticleHolder -> (item as? FrapiArticle)?.let { holder.bind(it, typeAt(position)) }
            is HeaderHolder -> (item as? HeaderItem)?.let { holder.bind(it) }
            is LinkHolder -> (item as? ContentItem)?.let { holder.bind(it) }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
        // Publishes true only when rows already exist, which matches the rule in setItems.
        attached.value = items.isNotEmpty()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
        attached.value = false
    }

    /**
     * Out-of-range positions count as not a header, so callers may probe past either end.
     */
    override fun isHeader(itemPosition: Int) =
        itemPosition in items.indices && typeAt(itemPosition).let {
            it == ArticleListType.BLOCK_HEADER || it == ArticleListType.BLOCK_HEADER_SECTION
        }

    override fun getHeaderPositionForItem(itemPosition: Int): Int {
        // Clamps to the last row, then walks back to the nearest header. For rows [article,
        // header, article], position 2 gives 1 and position 0 gives -1. An empty list also gives
        // -1.
        var position = itemPosition.coerceAtMost(items.size - 1)
        while (position >= 0 && !isHeader(position)) position--
        return position
    }

    /**
     * The pinned header is always inflated from the header layout, whatever the layout of the row
     * it stands for.
     */
    override fun createHeaderView(parent: ViewGroup, headerPosition: Int): View =
        LayoutInflater.from(parent.context).inflate(R.layout.list_item_header, parent, false)

    /**
     * Reuses HeaderHolder's binding on the pinned view. A position whose item is not a HeaderItem
     * leaves the view as it was.
     */
    override fun bindHeaderView(header: View, headerPosition: Int) {
        (items.getOrNull(headerPosition) as? HeaderItem)?.let { HeaderHolder(header).bind(it) }
    }
}
