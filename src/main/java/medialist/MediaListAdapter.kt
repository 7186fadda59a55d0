/*
 * Shows an article's media list as plain text lines. The list holds mixed item objects, and each
 * bind picks the text by the item's class and makes only titles bold. setItems fills the list and
 * clearItems empties it.
 */
package medialist

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.article.content.Contributor
import dk.watchmedier.itwatch.R

class TitleItem(val title: String)

class ByLineItem(val byline: String)

class ContributorItem(val contributor: Contributor)

/** All contributors in one line. */
class ContributorListItem(val contributors: List<Contributor>)

/** The lines of an article's media list: its title, byline or contributors. */
class MediaListAdapter : RecyclerView.Adapter<MediaListAdapter.LineHolder>() {
    private val items = mutableListOf<Any>()

    /**
     * Replaces the content but sends no change notification of its own.
     */
    fun setItems(items: List<Any>) {
        this.items.clear()
        this.items.addAll(items)
    }

    fun clearItems() {
        // The size is taken before clearing, so the removed range covers every old row.
        val count = items.size
        items.clear()
        notifyItemRangeRemoved(0, count)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        LineHolder(LayoutInflater.from(parent.context).inflate(R.layout.media_list_text, parent, false) as TextView)

    override fun onBindViewHolder(holder: LineHolder, position: Int) {
        val item = items[position]
        // An item of any other class gets no text. Contributor lists drop null and blank names, so
        // names A, blank, B give "A, B".
        holder.text.text = when (item) {
            is TitleItem -> item.title
            is ByLineItem -> item.byline
            is ContributorItem -> item.contributor.fullName
            is ContributorListItem -> item.contributors.mapNotNull { it.fullName?.takeIf(String::isNotBlank) }.joinToString(", ")
            else -> null
        }
        // Set on every bind because holders are reused: otherwise a title's bold would carry over
        // to a later row.
        holder.text.setTypeface(null, if (item is TitleItem) Typeface.BOLD else Typeface.NORMAL)
    }

    class LineHolder(val text: TextView) : RecyclerView.ViewHolder(text)
}
