/*
 * Builds one article row in a list: bind fills the title, teaser, publish date and section views
 * from an Article and chooses the lock styling by list type. It also starts a background wait for
 * the article's deferred full version and rebinds with it on the main thread. bind stores the
 * article and list type before calling bindImages, which reads both to choose the thumbnail. Click
 * handling and image logic sit in the companion object, which holds one click throttle shared by
 * all holders.
 */
package articleholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import app.helpers.ArticleOpener
import app.helpers.CodeThrottle
import app.helpers.ImageLoader
import app.helpers.applyLockedState
import app.helpers.applyLockedText
import app.helpers.holderContext
import app.helpers.isUnlocked
import app.helpers.nullIfBlank
import app.helpers.trim
import app.model.Article
import bookmarks.BookmarkStore
import dk.jp.android.features.articleList.ArticleListType
import dk.watchmedier.itwatch.R
import holders.BaseHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ArticleHolder(view: View, val isCompact: Boolean = true) : BaseHolder(view) {

    /**
     * Kept so bindImages and bindVideoPreview can read the current article outside bind.
     */
    private var article: Article? = null
    private var listType: ArticleListType? = null

    fun bind(article: Article, listType: ArticleListType?) {
        this.article = article
        this.listType = listType

        // Wait for the full article in the background, then rebind on the main thread
        holderContext.launch(Dispatchers.Default) {
            val deferredArticle = article.deferredArticle ?: return@launch
            val complete = deferredArticle.await() ?: return@launch
            val freshData = complete.data ?: return@launch
            launch(Dispatchers.Main) {
                bind(freshData, ArticleListType.STANDARD_ARTICLE)
            }
        }

        // Frontpage title if not blank, else the default title, else null.
        val title = article.titles?.frontpage?.nullIfBlank()
                ?: article.titles?.default?.nullIfBlank()


        // The frontpage teaser HTML is rendered and trimmed first; if that text is blank (for
        // example "<p> </p>"), the rendered default teaser is used instead.
        val teaser = HtmlCompat.fromHtml(article.teasers?.frontpage?.nullIfBlank().orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY).trim().takeIf { it.isNotBlank() }
                ?: HtmlCompat.fromHtml(article.teasers?.default?.nullIfBlank().orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY).trim()


        val tvTitle: TextView? = itemView.findViewById(R.id.tv_title)
        val tvTeaser: TextView? = itemView.findViewById(R.id.tv_teaser)
        val tvSection: TextView? = itemView.findViewById(R.id.tv_section_name)
        val tvPublishDate: TextView? = itemView.findViewById(R.id.tv_publish_date)
        val ivSectionFinans: ImageView? = itemView.findViewById(R.id.iv_section_name_finans)
        val sectionNameVisible :Boolean= itemView.resources.getBoolean(R.bool.section_name_visible_on_list)


        // SIMPLE_ARTICLE rows show article.time; every other type, including null, shows
        // relativeTime.
        tvPublishDate?.text = when (listType) {
            ArticleListType.SIMPLE_ARTICLE -> article.time
            else -> article.relativeTime
        }

        // Top articles show the plain title; every other type passes the title through
        // applyLockedText.
        tvTitle?.text = if (listType == ArticleListType.TOP_ARTICLE) {
            title
        } else {
            itemView.applyLockedText(title, article.isUnlocked, listType == ArticleListType.SIMPLE_ARTICLE)
        }
        tvTeaser?.apply {
            // Unlike the title, only top articles pass their teaser through applyLockedState.
            val modifiedTeaser = if (listType == ArticleListType.TOP_ARTICLE) {
                itemView.applyLockedState(teaser, article.isUnlocked, listType == ArticleListType.SIMPLE_ARTICLE)
            } else {
                teaser
            }
            // A blank teaser hides the view, except for an unlocked TOP_ARTICLE. Example: top
            // article, unlocked, empty teaser gives VISIBLE; a standard article with an empty
            // teaser gives GONE.
            visibility = if (modifiedTeaser.isNullOrBlank() && !(listType == ArticleListType.TOP_ARTICLE && article.isUnlocked)) {
                View.GONE
            } else {
                View.VISIBLE
            }
            text = modifiedTeaser
        }

        // The section views are only touched when the resource flag allows it. For cross-published
        // articles the image replaces the text, and INVISIBLE keeps each view's layout space.
        if(sectionNameVisible) {
            tvSection?.text = article.displaySectionName
        if (article.isCrossPublishedFinans) {
            tvSection?.visibility = View.INVISIBLE
            ivSectionFinans?.visibility = View.VISIBLE
        } else {
            tvSection?.visibility = View.VISIBLE
            ivSectionFinans?.visibility = View.INVISIBLE
        }
        }
        bindImages()

        itemView.setOnClickListener { onItemClick(this, article, it) }

        // In compact rows the bookmark state is shown through the activated state of the title and
        // teaser, which state-aware styles can pick up.
        if(isCompact) {
            val isBookmarked = BookmarkStore.isBookmarked(article.id)
            tvTitle?.isActivated = isBookmarked
            tvTeaser?.isActivated = isBookmarked
        }
    }


    /**
     * Does nothing if the layout has no img_thumb. Top articles use the small rendition of the
     * first top image, and the others use its thumb.
     */
    fun bindImages() {
        val imgVideoPreview: ImageView? = itemView.findViewById(R.id.img_thumb)
        val imgVideoIndicator: ImageView? = itemView.findViewById(R.id.video_indicator)
        if (imgVideoPreview != null) {
            val imageUrl = if (listType == ArticleListType.TOP_ARTICLE) article?.topImages?.getOrNull(0)?.small?.url
            else article?.topImages?.getOrNull(0)?.thumb?.url
            bindVideoPreview(this, imgVideoPreview, imgVideoIndicator, imageUrl)
        }
    }

    companion object {
        /**
         * A single instance in the companion, so every holder's clicks pass through the same
         * throttle.
         */
        var clickDebouncer = CodeThrottle(threshold = 800)

        private fun onItemClick(holder: ArticleHolder, article: Article, view: View) {
            clickDebouncer.runThrottled(holder.holderContext) {
                ArticleOpener.openArticle(holder.itemView.context, article.id)
            }
        }

        /**
         * An image URL takes priority. With no image but a video URL, a placeholder drawable is
         * shown. With neither, the preview is hidden. The play indicator depends only on the video
         * URL, so it can appear over a real image.
         */
        private fun bindVideoPreview(holder: ArticleHolder, imgVideoPreview: ImageView, imgVideoIndicator: ImageView?, articleImage: String?) {
            val hasArticleImage = !articleImage.isNullOrBlank()
            val hasVideo = !holder.article?.video?.iPhoneUrl.isNullOrBlank()
            imgVideoPreview.visibility = View.VISIBLE

            if (hasArticleImage) {
                ImageLoader.loadImage(
                        imgVideoPreview,
                        url = articleImage
                )
            } else if (hasVideo) {
                ContextCompat.getDrawable(holder.itemView.context, R.drawable.video_preview_empty)?.let { placeholder ->
                    imgVideoPreview.setImageDrawable(placeholder)
                }
            } else {
                imgVideoPreview.visibility = View.GONE
            }

            imgVideoIndicator?.visibility = if (hasVideo) View.VISIBLE else View.GONE
        }

    }
}
