/*
 * Holds a status message row whose text the adapter sets once, when it creates the row.
 */
package app.search.ui

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class MessageViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview) {
    fun bind() {}
}
