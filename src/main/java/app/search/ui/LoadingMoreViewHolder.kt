/*
 * Holds the loading-more row; bind does nothing because the row shows no item data.
 */
package app.search.ui

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class LoadingMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind() {}
}
