/*
 * Small view helpers for podcast rows: image loading, date text, and the coroutine scope that
 * holder work runs in.
 */
package app.helpers

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import java.text.DateFormat
import java.util.Date

/** Loads the image at [url] into [imageView]; a null url clears it. */
fun loadImage(imageView: ImageView, url: String?) {
    Glide.with(imageView).load(url).into(imageView)
}

/** A date (epoch ms) in the device's medium date format, e.g. "15. dec. 2026". */
fun formatDate(date: Long): String = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(date))

/** The scope for a holder's work: its activity's lifecycle scope, else one on the main thread. */
fun getHolderContext(holder: RecyclerView.ViewHolder): CoroutineScope {
    var context = holder.itemView.context
    // This unwraps ContextWrappers until one is a LifecycleOwner, normally the activity. When none
    // is found, a new main-thread MainScope is returned.
    while (context !is LifecycleOwner && context is android.content.ContextWrapper) context = context.baseContext
    return (context as? LifecycleOwner)?.lifecycleScope ?: MainScope()
}
