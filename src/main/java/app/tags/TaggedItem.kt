/*
 * Base for items that TagFilters removes by their optional tag, which is null unless given.
 */
package app.tags

open class TaggedItem @JvmOverloads constructor(val tag: String? = null)
