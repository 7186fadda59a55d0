package app.tags

/** A screen that is tracked under a tag. */
interface TaggedScreen
