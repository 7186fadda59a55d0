/*
 * Lists saved articles with ArticleHolder in the reading list row layout and lets a swiped row be
 * removed. Rows count as the same row when their article ids match.
 */
package readinglist

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import articleholder.ArticleHolder
import bookmarks.BookmarkStore
import dk.jp.android.features.articleList.ArticleListType
import dk.watchmedier.itwatch.R

/** The reading list's rows, shown as compact article rows. */
class ReadingListAdapter : ListAdapter<ReadingItem, ArticleHolder>(ReadingItemDiff) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleHolder =
        ArticleHolder(LayoutInflater.from(parent.context).inflate(R.layout.reading_list_item, parent, false))

    override fun onBindViewHolder(holder: ArticleHolder, position: Int) {
        // Every row is bound as a standard article, whatever the article's kind.
        holder.bind(getItem(position).article, ArticleListType.STANDARD_ARTICLE)
    }

    /** Takes the row's article off the reading list and out of the shown list. */
    fun remove(position: Int) {
        // A stale or out-of-range position does nothing.
        val item = currentList.getOrNull(position) ?: return
        // The store is updated first. submitList then diffs the shorter list on a background
        // thread and animates the row out.
        BookmarkStore.remove(item.article.id)
        // Subtracting the item drops the first equal item from the list.
        submitList(currentList - item)
    }

    private object ReadingItemDiff : DiffUtil.ItemCallback<ReadingItem>() {
        override fun areItemsTheSame(oldItem: ReadingItem, newItem: ReadingItem) = oldItem.article.id == newItem.article.id
        override fun areContentsTheSame(oldItem: ReadingItem, newItem: ReadingItem) = oldItem == newItem
    }
}
