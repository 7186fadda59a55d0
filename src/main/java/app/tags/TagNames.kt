package app.tags

/**
 * Evaluated once, when TagNames is first accessed.
 */
object TagNames {
    /** Simple class name of [TaggedScreen], used as a tag. */
    @JvmStatic
    val screenTag: String = TaggedScreen::class.java.simpleName
}
