/*
 * Frontpage data as parsed: a page holds zones, and each zone holds teasers plus metadata. The
 * metadata keeps its most-read flag and colour strings unparsed.
 */
package app.model

/** A frontpage: its zones of article teasers. */
data class Frontpage(
    val id: String? = null,
    val title: String? = null,
    val metadata: Metadata? = null,
    val zones: List<Zone> = emptyList(),
)

data class Zone(
    val identifier: String? = null,
    val title: String? = null,
    val metadata: ZoneMetadata? = null,
    val frapiArticles: List<FrapiArticle>? = null,
) {
    /**
     * Reads a missing teaser list as empty, so callers can iterate without a null check.
     */
    val fRAPIArticles: List<FrapiArticle>
        get() = frapiArticles.orEmpty()
}

data class ZoneMetadata(
    val isMostRead: Boolean? = null,
    val contentBackgroundColor: String? = null,
    val color: String? = null,
)
