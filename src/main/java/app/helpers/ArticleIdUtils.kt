/*
 * Pulls article and service-page ids out of URLs or bare ids, and offers small URI, text and
 * colour helpers. The top-level functions below wrap toArticleId with a fixed choice of
 * acceptBareId.
 */
package app.helpers

import android.net.Uri
import androidx.core.text.HtmlCompat

/**
 * Ids, URLs and small texts as the app passes them around. An article or service page id is the
 * last path segment of its URL (without an extension), or the bare id itself.
 */
object ArticleIdUtils {

    private val validId = Regex("[A-Za-z0-9_.:-]+")

    /** The id in [idOrUrl] (a URL, or a bare id when [acceptBareId]), or null when it holds none. */
    @JvmStatic
    fun toArticleId(idOrUrl: String?, acceptBareId: Boolean): String? {
        // The text is URL-decoded before it is checked, and null or blank input gives null.
        val text = idOrUrl?.let { decode(it).trim() }?.takeIf { it.isNotEmpty() } ?: return null
        // Text with no slash is a bare id. It is taken only when acceptBareId is true and every
        // character is a letter, digit, underscore, dot, colon or hyphen.
        if (!text.contains('/')) return text.takeIf { acceptBareId && validId.matches(it) }
        // When Uri finds no path, the whole text is split instead.
        val path = Uri.parse(text).path ?: text
        // Example: /news/abc-123.html gives the segments news and abc-123.html, so the id is
        // abc-123. A trailing slash is ignored, and a segment without a dot is kept whole.
        return path.split('/').lastOrNull { it.isNotBlank() }?.substringBeforeLast('.')?.takeIf { validId.matches(it) }
    }

    /**
     * Service page ids always accept the bare form.
     */
    @JvmStatic
    fun toServicePageId(idOrUrl: String?): String? = toArticleId(idOrUrl, true)

    @JvmStatic
    fun encode(text: String): String = Uri.encode(text)

    @JvmStatic
    fun decode(text: String): String = Uri.decode(text)

    /** The URI in [text], or null when it is blank or has no scheme. */
    @JvmStatic
    fun toUri(text: String?): Uri? = text?.trim()?.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }?.takeIf { it.scheme != null }

    @JvmStatic
    fun parseUri(text: String): Uri? = toUri(text)

    /** Protocol-relative URLs ("//host/x") get https; a blank URL gives null. */
    @JvmStatic
    fun normalizeImageUrl(url: String): String? {
        val trimmed = url.trim().takeIf { it.isNotEmpty() } ?: return null
        // A value beginning with two slashes gets the https: scheme in front; other values are
        // only trimmed.
        return if (trimmed.startsWith("//")) "https:$trimmed" else trimmed
    }

    /** The caption's HTML as styled text, or null when nothing is left. */
    @JvmStatic
    fun formatCaption(caption: String): CharSequence? =
        HtmlCompat.fromHtml(caption, HtmlCompat.FROM_HTML_MODE_LEGACY).trim().takeIf { it.isNotEmpty() }

    /** The trimmed text, or null when blank. */
    @JvmStatic
    fun clean(text: String): String? = text.trim().takeIf { it.isNotEmpty() }

    /**
     * Surrounding spaces are dropped and the first run of non-space characters is returned; a
     * blank name gives null.
     */
    @JvmStatic
    fun firstName(name: String): String? = name.trim().split(Regex("\\s+")).firstOrNull()?.takeIf { it.isNotEmpty() }

    /**
     * This is a case-sensitive match against the array, and a null type is never in the list.
     */
    @JvmStatic
    fun inWhiteList(whiteList: Array<String>, type: String?): Boolean = type != null && type in whiteList

    /** The ARGB value of a "#RRGGBB" or "#AARRGGBB" colour, or null when it is not one. */
    @JvmStatic
    fun parseSectionColor(color: String): Long? {
        val hex = color.trim().removePrefix("#")
        val value = hex.toLongOrNull(16) ?: return null
        // Example: #336699 has six digits, so the alpha byte FF is added, giving 0xFF336699. Eight
        // digits are kept as they are, and any other length, such as a three-digit shorthand,
        // gives null.
        return when (hex.length) {
            6 -> 0xFF000000L or value
            8 -> value
            else -> null
        }
    }
}

/** The article id in this URL or id, see [ArticleIdUtils.toArticleId]. */
fun normalizeArticleId(idOrUrl: String?, acceptBareId: Boolean): String? = ArticleIdUtils.toArticleId(idOrUrl, acceptBareId)

/** The article id in this URL; a bare id is not taken. */
fun String.extractArticleId(): String? = ArticleIdUtils.toArticleId(this, false)

/** The article id (the cache key) in this URL, or in this bare id when [acceptBareId]. */
fun String.extractArticleKey(acceptBareId: Boolean): String? = ArticleIdUtils.toArticleId(this, acceptBareId)

/** The service page id in this URL or id. */
fun String.extractId(): String? = ArticleIdUtils.toServicePageId(this)
