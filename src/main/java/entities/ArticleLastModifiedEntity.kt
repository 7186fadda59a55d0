package entities

/** The last change of one stored article (a projection of the articles table). */
data class ArticleLastModifiedEntity(
    val uid: String = "",
    val lastModified: Long? = null,
)
