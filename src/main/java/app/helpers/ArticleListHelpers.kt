/*
 * Kotlin entry points for article list rows and screens. They open an article through the hosting
 * activity, load row images, trim and clean text, mark locked titles, and start intents or toasts
 * without crashing. Most of them forward to helpers in this package, so list rows and search rows
 * share applyLockedState, and image rows share load.
 */
package app.helpers

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.model.Article
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.common.JPLog
import dk.watchmedier.itwatch.R
import kotlinx.coroutines.CoroutineScope

/** Opens articles from list rows in the hosting ArticleListActivity. */
object ArticleOpener {
    /**
     * The blank check runs first, so openArticle only ever gets a real id. A null or blank id and
     * a context without an ArticleListActivity both end in the same warning, not an exception.
     */
    fun openArticle(context: Context, articleId: String?) {
        if (articleId.isNullOrBlank() || !context.openArticle(articleId)) {
            JPLog.warning("ArticleOpener", "Article $articleId not opened: no article list hosts $context")
        }
    }
}

/** Loads list images. */
object ImageLoader {
    /**
     * This goes through load, so a null URL clears the view instead of leaving a recycled row's
     * old image.
     */
    fun loadImage(imageView: ImageView, url: String?) = load(imageView, url)
}

/** The hosting ArticleListActivity, null when detached or hosted elsewhere. */
val Fragment.articleListActivity: ArticleListActivity?
    get() = activity as? ArticleListActivity

/** The scope a holder's background work runs in. */
val RecyclerView.ViewHolder.holderContext: CoroutineScope
    get() = getHolderContext(this)

/** The process-wide scope, for work no screen should cancel. */
val Application.applicationScope: CoroutineScope
    get() = Helpers.applicationScope(this)

/** This context with the app's own locale. */
fun Context.wrap(): Context = wrapContext(this)

val Article?.isUnlocked: Boolean
    get() = !isLocked()

/**
 * Blank means empty or only whitespace: three spaces give null, while " a " comes back unchanged
 * and is not trimmed.
 */
fun String?.nullIfBlank(): String? = if (isNullOrBlank()) null else this

/** The spanned text without leading and trailing white space, spans kept. */
fun Spanned.trim(): Spanned {
    // Declared on Spanned, this wins over the standard CharSequence.trim for spanned receivers and
    // keeps the spans in the kept range. Trace for two spaces, "Hi", a space and a line break
    // (length 6): start moves past indexes 0 and 1 to 2, end moves back past the line break and
    // the space to 4, and the copy holds "Hi".
    var start = 0
    var end = length
    while (start < end && this[start].isWhitespace()) start++
    while (end > start && this[end - 1].isWhitespace()) end--
    return SpannableStringBuilder(this, start, end)
}

fun Spanned.trimSpanned(): Spanned = trim()

/** The text without control characters (line breaks and tabs stay), trimmed; null when blank. */
fun sanitize(text: String?): String? =
    text?.replace(Regex("[\\p{Cntrl}&&[^\\n\\t\\r]]"), "")?.trim()?.takeIf { it.isNotEmpty() }

/** The colour of a "#RRGGBB"/"#AARRGGBB" or named colour string, null when it is none. */
fun String.parseColorOrNull(): Int? = try {
    Color.parseColor(trim())
} catch (e: IllegalArgumentException) {
    null
}

/** The date (yyyy-MM-dd) a page key names, e.g. "latestnews/2026-12-15", or null when it names none. */
fun String.toDateFormatKey(): String? = Regex("\\d{4}-\\d{2}-\\d{2}").find(this)?.value

/** [text] with a lock mark in front when the article is locked; the simple list uses the small mark. */
fun View.applyLockedState(text: CharSequence?, isUnlocked: Boolean, isSimple: Boolean): CharSequence? {
    // Unlocked or blank text goes back untouched, and so does any text when the lock drawable
    // cannot be loaded.
    if (isUnlocked || text.isNullOrBlank()) return text
    val icon = ContextCompat.getDrawable(context, R.drawable.ic_locked) ?: return text
    val size = resources.getDimensionPixelSize(if (isSimple) R.dimen.lock_icon_small else R.dimen.lock_icon)
    icon.setBounds(0, 0, size, size)
    // Two spaces go in front. The ImageSpan covers only the first, so the icon replaces it and the
    // second keeps a gap before the title. The bounds set above give the icon its size, since an
    // ImageSpan draws its drawable at those bounds.
    return SpannableStringBuilder("  ").append(text).apply {
        setSpan(ImageSpan(icon, ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

fun View.applyLockedText(text: String?, isUnlocked: Boolean, isSimple: Boolean): CharSequence? =
    applyLockedState(text, isUnlocked, isSimple)

fun showToast(context: Context?, text: String) {
    context ?: return
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

fun showMessage(context: Context, text: String) = showToast(context, text)

/** Starts [intent] from [fragment]; logs instead of crashing when no app handles it. */
fun startIntentSafely(fragment: Fragment, intent: Intent) {
    try {
        fragment.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        JPLog.error("startIntentSafely", "No app handles $intent")
    }
}

fun View.openIntent(intent: Intent?) {
    intent ?: return
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        JPLog.error("openIntent", "No app handles $intent")
    }
}
