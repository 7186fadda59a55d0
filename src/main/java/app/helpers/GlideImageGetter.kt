/*
 * Html calls getDrawable synchronously for each image tag. It gets an empty LevelListDrawable at
 * once, the Glide load fills that drawable in later, and then the text is set again so it lays out
 * around the image.
 */
package app.helpers

import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.lang.ref.WeakReference

/** Loads the images of HTML text with Glide; each shows, scaled to the text's width, once loaded. */
class GlideImageGetter(textView: TextView) : Html.ImageGetter {
    /**
     * The view is held weakly so that a pending image load does not keep a closed screen's view
     * alive.
     */
    private val textViewRef = WeakReference(textView)

    override fun getDrawable(source: String?): Drawable {
        val holder = LevelListDrawable()
        val textView = textViewRef.get() ?: return holder
        if (source.isNullOrBlank()) return holder
        Glide.with(textView).load(source).into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                val view = textViewRef.get() ?: return
                val width = view.width - view.paddingLeft - view.paddingRight
                // Only images wider than the text area shrink. A 400 px area and an 800 by 600
                // image give a scale of 0.5 and a size of 400 by 300. Narrower images, and any
                // image while the view has width 0, keep their size.
                val scale = if (width > 0 && resource.intrinsicWidth > width) width.toFloat() / resource.intrinsicWidth else 1f
                val w = (resource.intrinsicWidth * scale).toInt()
                val h = (resource.intrinsicHeight * scale).toInt()
                holder.addLevel(1, 1, resource)
                holder.setBounds(0, 0, w, h)
                holder.level = 1
                // Setting the text again lays it out around the now-sized image.
                view.text = view.text
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
        })
        return holder
    }
}
