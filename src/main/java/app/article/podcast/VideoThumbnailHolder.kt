/*
 * Shows a video thumbnail with an optional caption. Tapping the item asks the hosting
 * ArticleListActivity to open the video by its id. The thumbnail URL is cleaned and then loaded;
 * when there is none, a placeholder drawable is set instead.
 */
package app.article.podcast

import android.view.View
import androidx.core.content.ContextCompat
import databinding.VideoBinding
import dk.jp.android.features.articleList.ArticleListActivity
import dk.watchmedier.itwatch.R
import app.article.content.ArticleContent
import app.article.content.VideoItem
import app.settings.TextSelectionSetting
import app.helpers.ArticleIdUtils
import app.helpers.loadUrl

class VideoThumbnailHolder(itemView: View) : ArticleContentHolder(itemView) {
    companion object {}

    override fun bind(element: ArticleContent) {
        val binding = VideoBinding.bind(itemView)
        val item = element as VideoItem
        // A null thumbnail, or a null result from clean, falls through to the placeholder branch.
        item.thumbnail?.run { ArticleIdUtils.clean(this) }?.let {
            binding.imgThumb.loadUrl(it)
        } ?: run {
            // If the drawable lookup yields null, no image is set here.
            ContextCompat.getDrawable(
                itemView.context,
                R.drawable.video_preview_empty
            )
                ?.let(binding.imgThumb::setImageDrawable)
        }

        // The listener is set again on every bind, so it always holds the item from the latest
        // bind.
        itemView.setOnClickListener { onThumbClicked(this, item, it) }
        binding.tvCaption.run {
            // A null or blank caption hides the caption view.
            visibility = if (item.caption.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        binding.tvCaption.text = item.caption
        binding.tvCaption.setTextIsSelectable(TextSelectionSetting.enabled.get())
    }

    private fun onThumbClicked(
        holder: VideoThumbnailHolder,
        item: VideoItem,
        itemView: View
    ) {
        // If no ArticleListActivity is found, the tap does nothing.
        holder.findActivity<ArticleListActivity>()?.openVideoFragment(item.videoId)
    }
}
