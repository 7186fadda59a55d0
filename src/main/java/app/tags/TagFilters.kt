package app.tags

object TagFilters {
    /**
     * Removes every [TaggedItem] whose tag equals [tag] from [list].
     */
    @JvmStatic
    fun filterByTag(list: MutableList<TaggedItem>, tag: String) {
        // Items whose tag is null are kept, because tag itself is never null.
        list.removeAll { it.tag == tag }
    }
}
