/*
 * Row for a single image with a caption. bind keeps the ImageContent, and bindImage later picks
 * one image, fills the caption and picture, and wires a tap that opens the image full screen.
 * bindImage reads only the stored content, so it does nothing until bind has run.
 */
package app.article.podcast

import android.view.View
import app.article.content.ArticleContent
import app.article.content.ImageContent
import databinding.ImageContentBinding
import dk.jp.android.features.imageView.ImageItem
import dk.jp.android.features.imageView.ImageViewFragment
import dk.watchmedier.itwatch.R
import app.helpers.format
import app.helpers.load
import app.helpers.nullIfEmpty
import app.helpers.resetTextView
import app.settings.TextSelectionSetting

/**
 * bind only stores the content. The image and caption are bound in onViewAttachedToWindow.
 */
class ImageContentHolder(view: View) : ArticleContentHolder(view), View.OnAttachStateChangeListener {

  var imageContent: ImageContent? = null

  override fun bind(content: ArticleContent) {
    imageContent = content as? ImageContent
  }

  override fun unbind() {
    ImageContentBinding.bind(itemView).tvImageCaption.resetTextView()
  }

  fun bindImage() {
    val imageContent = imageContent ?: return
    val binding = ImageContentBinding.bind(itemView)
    binding.tvImageCaption.setTextIsSelectable(TextSelectionSetting.enabled.get())

    val images = imageContent.images?.nullIfEmpty()
    // Picks the first image flagged primary, otherwise the last one. With no images nothing is
    // picked, and the row is hidden below.
    val selectedImage = images?.firstOrNull { it.primary } ?: images?.last()
    val itemData = selectedImage?.let {
      ImageItem(
        it.small?.url,
        it.big?.url,
        it.imageCaption
      )
    }

    // let runs on null too, so a missing caption clears and hides the caption view.
    itemData?.caption?.format().let {
      binding.tvImageCaption.text = it
      binding.tvImageCaption.visibility = if (it == null) View.GONE else View.VISIBLE
    }

    (if (itemView.resources.getBoolean(R.bool.useBigImageInArticleView)) itemData?.imageUrl?.format() else itemData?.thumbnailUrl?.format()).let {
      itemView.visibility = if (it != null) View.VISIBLE else View.GONE
      load(binding.img, it)
    }

    itemData?.let { item ->
      itemView.setOnClickListener {
        activity?.supportFragmentManager?.beginTransaction()?.add(
          ImageViewFragment.newInstance(item),
          "FULLSCREEN_DIALOG_FRAGMENT_TAG"
        )?.commit()
      }
    }
  }

  override fun onViewAttachedToWindow(v: View) {
    bindImage()
  }

  override fun onViewDetachedFromWindow(v: View) {
  }
}
