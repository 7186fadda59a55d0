/*
 * Computes a DiffUtil diff between two lists and applies it to the receiving RecyclerView adapter,
 * so the adapter gets item-level updates instead of a full refresh.
 */
package app.helpers

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

interface Diffable {
    fun <T> RecyclerView.Adapter<*>.dispatchDiff(
        old: List<T>,
        new: List<T>,
        compare: (T, T) -> Boolean
    ) {

        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = old.size
            override fun getNewListSize(): Int = new.size
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                old[oldItemPosition] == new[newItemPosition]
            // The compare lambda decides item identity, while contents are compared with equals.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                compare(old[oldItemPosition], new[newItemPosition])
        }).dispatchUpdatesTo(this)
    }
}
