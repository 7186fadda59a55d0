/*
 * Row showing a video's preview image and caption. A tap on the image's container opens the video
 * URL through the activity.
 */
package app.article.podcast

import android.view.View
import android.view.ViewGroup
import app.article.content.ArticleContent
import app.article.content.VideoContent
import databinding.VideoBinding
import dk.watchmedier.itwatch.R
import app.helpers.load
import app.helpers.nullIfEmpty
import app.helpers.resetTextView
import app.settings.TextSelectionSetting

class VideoContentHolder(view: View) : ArticleContentHolder(view) {

  override fun bind(content: ArticleContent) {
    val binding = VideoBinding.bind(itemView)
    val videoData = content as VideoContent
    val videoUrl: String? = videoData.video?.iPhoneUrl
    videoData.images?.nullIfEmpty().let { images ->
      val primaryImage = images?.firstOrNull { it.primary } ?: images?.last()
      val doDisplayImage = primaryImage?.let { image ->
        load(binding.imgThumb, image.small?.url)
        binding.tvVideoCaption.run {
          image.imageCaption.let {
            visibility = if (it.isNullOrBlank()) View.GONE else View.VISIBLE
            text = it
          }
          setTextIsSelectable(TextSelectionSetting.enabled.get())
        }
        image
      }

      // With no image picked, a stock preview drawable replaces the thumbnail, and the caption
      // view is left untouched.
      if (doDisplayImage == null) {
        androidx.core.content.ContextCompat.getDrawable(itemView.context, R.drawable.video_preview_empty)?.let {
          binding.imgThumb.setImageDrawable(it)
        }
      }
    }

    (binding.imgThumb.parent as? ViewGroup)?.setOnClickListener {
      // videoUrl is captured at bind, so for a video without an iPhone URL the tap does nothing.
      if (videoUrl != null) {
        activity?.openVideoFragment(videoUrl)
      }
    }
  }

  override fun unbind() {
    VideoBinding.bind(itemView).tvVideoCaption.resetTextView()
  }
}
