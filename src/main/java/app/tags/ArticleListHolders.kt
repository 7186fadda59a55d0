/*
 * Row holders for the article list. Each bind looks up its child views by id, skips any the layout
 * lacks, and fills them from the item and the row type. The row type decides which parts show: the
 * ranking only on most-read rows, the teaser only on top and standard rows, and no image on simple
 * or most-read rows. Click listeners are replaced on every bind, so a recycled row takes the new
 * item's action.
 */
package app.tags

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import app.helpers.ArticleOpener
import app.helpers.ImageLoader
import app.helpers.openLink
import app.helpers.parseColorOrNull
import app.model.ContentItem
import app.model.FrapiArticle
import dk.jp.android.features.articleList.ArticleListType
import dk.watchmedier.itwatch.R
import holders.BaseHolder
import java.text.DateFormat
import java.util.Date
import articlelist.HeaderItem

/** A header row: its title, in the zone's colour when it has one; tapping runs its action. */
class HeaderHolder(view: View) : BaseHolder(view) {
    fun bind(item: HeaderItem) {
        val title: TextView? = itemView.findViewById(R.id.tv_title)
        title?.text = item.title
        item.metadata?.color?.parseColorOrNull()?.let { title?.setTextColor(it) }
        // Passes null when there is no action, so a recycled row drops its old listener.
        // isClickable is reset by hand because setting a non-null listener makes the view
        // clickable, but a null one does not undo that.
        itemView.setOnClickListener(item.onClick?.let { action -> View.OnClickListener { action() } })
        itemView.isClickable = item.onClick != null
    }
}

/** A frontpage teaser; it opens in the article view, or outside the app when it is external. */
class FrapiArticleHolder(view: View) : BaseHolder(view) {
    fun bind(article: FrapiArticle, type: ArticleListType) {
        // For example, ranking 3 on a MOST_READ_FRAPI_ARTICLE row gives the title "3. Title". On
        // any other type the ranking is dropped and the title stands alone.
        val rank = article.mostReadRanking?.takeIf { type == ArticleListType.MOST_READ_FRAPI_ARTICLE }
        itemView.findViewById<TextView>(R.id.tv_title)?.text =
            listOfNotNull(rank?.let { "$it." }, article.title).joinToString(" ")
        itemView.findViewById<TextView>(R.id.tv_teaser)?.apply {
            val teaser = article.teaser?.takeIf { type == ArticleListType.TOP_FRAPI_ARTICLE || type == ArticleListType.STANDARD_FRAPI_ARTICLE }
            text = teaser?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }
            // The teaser view is hidden when the teaser is null, blank, or dropped for this type.
            visibility = if (teaser.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        // Simple rows show a short clock time in the device locale; all other rows show the
        // relative day.
        itemView.findViewById<TextView>(R.id.tv_publish_date)?.text = when (type) {
            ArticleListType.SIMPLE_FRAPI_ARTICLE -> DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(article.epoch))
            else -> article.relativeDate
        }
        itemView.findViewById<ImageView>(R.id.img_thumb)?.let { image ->
            val url = article.imageUrl?.takeIf { type != ArticleListType.SIMPLE_FRAPI_ARTICLE && type != ArticleListType.MOST_READ_FRAPI_ARTICLE }
            image.visibility = if (url.isNullOrBlank()) View.GONE else View.VISIBLE
            ImageLoader.loadImage(image, url)
        }
        itemView.findViewById<View>(R.id.video_indicator)?.visibility = View.GONE
        // Resource 0 clears the background, so a recycled row does not keep another teaser's
        // override colour.
        article.overrideBackgroundColor?.let { itemView.setBackgroundColor(it) } ?: itemView.setBackgroundResource(0)
        val padding = itemView.resources.getDimensionPixelSize(R.dimen.list_item_padding)
        // With the flag set, the bottom padding is three times the other sides; for example, 16 px
        // sides give a 48 px bottom.
        itemView.setPadding(padding, padding, padding,
            if (article.enableExtraPaddingBeforeZoneHeader) padding * 3 else padding)
        itemView.setOnClickListener {
            // External teasers open their url outside the app; all others open in the article view
            // by id.
            if (article.openExternally()) openLink(it, article.url) else ArticleOpener.openArticle(it.context, article.id)
        }
    }
}

/** A job ad: its title; tapping opens its page. */
class LinkHolder(view: View) : BaseHolder(view) {
    fun bind(item: ContentItem) {
        itemView.findViewById<TextView>(R.id.tv_title)?.text = item.title
        // A job ad has no teaser, date, section or video, so these views are hidden on every bind.
        listOf(R.id.tv_teaser, R.id.tv_publish_date, R.id.tv_section_name, R.id.video_indicator).forEach {
            itemView.findViewById<View>(it)?.visibility = View.GONE
        }
        itemView.findViewById<ImageView>(R.id.img_thumb)?.let { image ->
            image.visibility = if (item.imageUrl.isNullOrBlank()) View.GONE else View.VISIBLE
            ImageLoader.loadImage(image, item.imageUrl)
        }
        itemView.setOnClickListener { openLink(it, item.url) }
    }
}
