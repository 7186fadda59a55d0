/*
 * Shows one ImageItem full-screen in a zoomable viewer, with its caption in an indefinite Snackbar
 * that image taps toggle. The item comes in through the Bundle built by newInstance and is read in
 * onCreate, so onCreateView and onStart rely on it. The view binding lives from onCreateView to
 * onDestroyView, where pending image loads are cancelled. The caption Snackbar is held only weakly
 * and rebuilt each time it is shown.
 */
package dk.jp.android.features.imageView

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import app.helpers.ArticleIdUtils
import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.view.BigImageView
import com.google.android.material.snackbar.Snackbar
import databinding.ImageViewBinding
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.utils.FullscreenDialogFragment
import dk.watchmedier.itwatch.R
import java.lang.ref.WeakReference

class ImageViewFragment : FullscreenDialogFragment() {

    private var binding: ImageViewBinding? = null

    private lateinit var imageItem: ImageItem

    private var captionSnackbar: WeakReference<Snackbar>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returns without setting imageItem when no item is stored, so the fragment should be
        // created through newInstance.
        arguments?.let { args ->
            imageItem = args.getParcelable<ImageItem>(IMAGE_ITEM_BUNDLE_KEY) ?: return
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : AppCompatDialog(context, theme) {
            /**
             * Back removes this fragment only when the host is ArticleListActivity; in any other
             * host the dialog's default dismissal is not called.
             */
            override fun onBackPressed() {
                val activity = this@ImageViewFragment.activity
                if (activity is ArticleListActivity) {
                    activity.supportFragmentManager
                            .beginTransaction()
                            .remove(this@ImageViewFragment)
                            .commit()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ImageViewBinding.inflate(inflater, container, false)

        binding!!.bigImageView.apply {
            setImageViewFactory(WhiteTileImageViewFactory())
            // BigImageView initial scale type
            setInitScaleType(BigImageView.INIT_SCALE_TYPE_FIT_CENTER)

            // Loads only imageUrl, not the thumbnail fallback of url; nothing loads if it is null
            // or if normalizing or parsing yields null.
            imageItem.imageUrl?.let { ArticleIdUtils.normalizeImageUrl(it) }?.let { uri ->
                ArticleIdUtils.parseUri(uri)?.let { uri ->
                    showImage(uri)
                }
            }

            setOnClickListener(View.OnClickListener {view ->
                onImageClick(view)
            })
        }

        return binding!!.root
    }

    override fun onDestroyView() {
        // Stops pending loads of the shared BigImageViewer loader before the binding is dropped.
        BigImageViewer.imageLoader().cancelAll()
        binding = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        showCaption(imageItem.caption)
    }

    private fun onImageClick(view: View) {
        // A tap hides a visible caption and returns; otherwise it shows the caption again.
        captionSnackbar?.get()?.let {snackbar ->
            snackbar.dismiss()
            captionSnackbar = null

            return
        }

        showCaption(imageItem.caption)
    }

    fun showCaption(caption: String?) {
        captionSnackbar?.get()?.dismiss()
        captionSnackbar = null

        if (caption != null) {
            createCaptionSnackbar(caption)
        }

        // Shows nothing when the caption was null or no Snackbar was built.
        captionSnackbar?.get()?.show()
    }

    fun createCaptionSnackbar(caption: String?) {
        // Builds a Snackbar only when the trimmed caption formats to non-null and a root view
        // exists; only a weak reference is kept.
        caption?.trim()?.let { caption ->
            ArticleIdUtils.formatCaption(caption)?.let {caption ->
                binding?.root?.let { view ->
                    val snackbar = Snackbar.make(view, caption, Snackbar.LENGTH_INDEFINITE)

                    snackbar.view.let { view ->
                        val backgroundColor = ContextCompat.getColor(view.context, R.color.imageCaption_background)
                        view.setBackgroundColor(backgroundColor)

                        val textView = view.findViewById<TextView>(R.id.snackbar_text)
                        // Allows captions of up to five lines.
                        textView.maxLines = 5
                    }

                    captionSnackbar = WeakReference(snackbar)
                }
            }
        }
    }

    companion object {

        private const val IMAGE_ITEM_BUNDLE_KEY = "IMAGE_ITEM_BUNDLE_KEY"

        fun newInstance(imageItem: ImageItem): ImageViewFragment {
            val fragment = ImageViewFragment()
            val args = Bundle()

            args.putParcelable(IMAGE_ITEM_BUNDLE_KEY, imageItem)

            fragment.arguments = args

            return fragment
        }
    }
}
