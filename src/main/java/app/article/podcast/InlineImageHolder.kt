/*
 * Shows an image from the article body with its caption and opens it full screen on a tap.
 * ArticleContentAdapter registers this holder as its view's attach listener, so every attach,
 * including after scrolling back, loads again from the last bound item and resets the click
 * listener. Detach does nothing, so the image stays on the view.
 */
package app.article.podcast

import android.graphics.drawable.PictureDrawable
import android.view.View
import androidx.fragment.app.FragmentActivity
import databinding.ImageBinding
import dk.jp.android.features.imageView.ImageViewFragment
import app.article.content.ArticleContent
import app.article.content.InlineImageItem
import app.helpers.ArticleIdUtils
import app.helpers.loadUrl

/**
 * bind only stores the item. The image and caption load when the view is attached to a window.
 */
class InlineImageHolder(itemView: View) : ArticleContentHolder(itemView),
    View.OnAttachStateChangeListener {
    private var item: InlineImageItem? = null

    override fun bind(element: ArticleContent) {
        // A bind with any other content type sets item to null, which makes loadImage do nothing.
        item = element as? InlineImageItem
    }

    fun loadImage() {
        // Nothing loads when the last bound element was not an InlineImageItem.
        val item = item ?: return
        // A fresh binding over the same views is made on each load.
        val binding = ImageBinding.bind(itemView)
        binding.img.loadUrl(item.image.url)
        // The caption is hidden when it is missing or cleans to null.
        item.image.caption?.run(ArticleIdUtils::clean)?.run {
            binding.caption.text = this
            binding.caption.visibility = View.VISIBLE
        } ?: run {
            binding.caption.visibility = View.GONE
        }

        // The click listener captures this binding and item, and it is set only once an item has
        // loaded.
        itemView.setOnClickListener { onImageClicked(binding, this, item, it) }
    }

    private fun onImageClicked(
        binding: ImageBinding,
        holder: InlineImageHolder,
        item: InlineImageItem,
        itemView: View
    ) {
        // The full-screen viewer opens only when the loaded drawable is not a PictureDrawable.
        if (binding.img.drawable !is PictureDrawable) {
            // Nothing opens when no FragmentActivity is found.
            holder.findActivity<FragmentActivity>()?.apply {
                supportFragmentManager?.beginTransaction()
                    ?.add(
                        ImageViewFragment.newInstance(
                            item.image
                        ), "FULLSCREEN_DIALOG_FRAGMENT_TAG"
                    )
                    ?.commit()
            }
        }
    }

    override fun onViewAttachedToWindow(v: View?) {
        loadImage()
    }

    override fun onViewDetachedFromWindow(v: View?) {
    }
}
