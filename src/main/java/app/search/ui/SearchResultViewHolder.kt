/*
 * Fills one search result row from a SearchDoc and opens its article when the row is tapped. On
 * each call, bind looks up the row's views through a binding and sets the section, date, title and
 * teaser. It also marks the title activated when the reading history already holds the article id.
 */
package app.search.ui

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import databinding.SearchResultItemBinding

import dk.watchmedier.itwatch.R

import history.ReadingHistory

import model.SearchDoc as SearchItem

import app.helpers.ArticleOpener
import app.helpers.applyLockedText

class SearchResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private fun openArticle(searchItem: SearchItem, holder: SearchResultViewHolder, view: View) {
        // An entry without an article id has nothing to open, so the tap is ignored.
        val articleId = searchItem.articleId ?: return
        ArticleOpener.openArticle(holder.itemView.context, articleId)
    }

    fun bind(searchItem: SearchItem) {
        val binding = SearchResultItemBinding.bind(itemView)
        binding.sectionName.text = searchItem.homeSectionName
        val delimiter = binding.delimiter
        val relativeDate = searchItem.relativeDate
        // Without a date, a resource integer decides the delimiter's visibility.
        delimiter.visibility = relativeDate?.let { View.VISIBLE } ?: itemView.resources.getInteger(R.integer.searchResult_delimiter_visibility_without_timestamp)
        val dateView = binding.date
        dateView.text = searchItem.relativeDate
        // A missing date takes up no space.
        dateView.visibility = if (searchItem.relativeDate == null) View.GONE else View.VISIBLE
        binding.title.text = searchItem.title
        // locked is nullable, so only an explicit true counts as locked. A null result hides the
        // teaser.
        val teaserText = applyLockedText(itemView, searchItem.teaser, searchItem.locked == true, false)
        val teaserView = binding.teaser
        teaserView.text = teaserText
        teaserView.visibility = if (teaserText != null) View.VISIBLE else View.GONE
        binding.teaser.text = applyLockedText(itemView, searchItem.teaser, searchItem.locked == true, false)
        // The listener captures this searchItem, so rebinding a recycled row replaces it with the
        // new item's listener.
        itemView.setOnClickListener { view: View -> openArticle(searchItem, this@SearchResultViewHolder, view) }
        val articleId = searchItem.articleId
        binding.title.isActivated = articleId != null && ReadingHistory.contains(articleId)
    }
}
