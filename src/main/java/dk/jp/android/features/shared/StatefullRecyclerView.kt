/*
 * RecyclerView that switches between itself, an optional empty view and an optional loading view,
 * showing one and hiding the rest for the current ViewState. Views are held by weak references in
 * viewReferences, which starts with the recycler itself. setEmptyView and setLoadingView add to
 * that list and reapply the current state. The state round-trips through a String via
 * getSaveInstanceState and setSaveInstanceState, and setMsg writes text into the empty view.
 */
package dk.jp.android.features.shared

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dk.watchmedier.itwatch.R
import java.lang.ref.WeakReference

/**
 * This class manages an Empty View in case the Recyclerview is empty
 */
class StatefullRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.recyclerViewStyle
) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * Starts as EMPTY, so an empty view shows as soon as it is set, until setState says otherwise.
     */
    private var state: ViewState = ViewState.EMPTY

    private val viewReferences: MutableList<WeakReference<View>> = ArrayList<WeakReference<View>>().apply {
        add(WeakReference(this@StatefullRecyclerView))
    }

    private var emptyViewReference: WeakReference<View>? = null
    private var loadingViewReference: WeakReference<View>? = null

    fun setSaveInstanceState(savedInstanceState: String?) {
        setState(parseState(savedInstanceState))
    }

    /**
     * LOADING is saved as NORMAL. For example, LOADING becomes "NORMAL", which parses back to
     * NORMAL, so a restore made during loading shows the list.
     */
    fun getSaveInstanceState(): String {
        return when(state) {
            ViewState.ERROR -> ViewState.ERROR.name
            ViewState.EMPTY -> ViewState.EMPTY.name
            else -> ViewState.NORMAL.name
        }
    }

    fun setEmptyView(viewReference: WeakReference<View>) {
        // A new view is taken only when none is set or the old one was collected. The old
        // reference stays in viewReferences and is skipped, because its get() is null.
        if (this.emptyViewReference?.get() != null) return // don't overwrite
        this.emptyViewReference = viewReference
        this.viewReferences.add(viewReference)
        this.setState(state)
    }

    fun setLoadingView(viewReference: WeakReference<View>) {
        if (this.loadingViewReference?.get() != null) return // don't overwrite
        this.loadingViewReference = viewReference
        this.viewReferences.add(viewReference)
        this.setState(state)
    }

    /**
     * A null or unknown string falls back to NORMAL.
     */
    private fun parseState(savedInstanceState: String?) = when(savedInstanceState) {
        ViewState.EMPTY.name -> ViewState.EMPTY
        ViewState.ERROR.name -> ViewState.ERROR
        ViewState.LOADING.name -> ViewState.LOADING
        else -> ViewState.NORMAL
    }

    /**
     * Has an effect only when the empty view is a ViewGroup holding a TextView with id tv_info;
     * otherwise nothing happens.
     */
    fun setMsg(msg: String?) {
        this.emptyViewReference?.get()?.let { v ->
            (v as? ViewGroup)?.findViewById<TextView>(R.id.tv_info)?.apply {
                this.text = msg
            }
        }
    }

    fun setState(state: ViewState) {
        when (state) {
            ViewState.EMPTY -> this.showOnlyView(this.emptyViewReference)
            // ERROR shows the same view as EMPTY.
            ViewState.ERROR -> this.showOnlyView(this.emptyViewReference)
            ViewState.LOADING -> this.showOnlyView(this.loadingViewReference)
            ViewState.NORMAL -> this.showOnlyView(null)
        }
        this.state = state
    }


    /**
     * show a view in the list and hide the others
     */
    private fun showOnlyView(viewReference: WeakReference<View>?) {
        this.viewReferences.forEach { ref ->
            ref.get()?.apply {
                this.visibility = View.GONE
            }
        }

        // When the target is null or collected, the recycler itself becomes visible. For example,
        // NORMAL, or EMPTY before any empty view is set, shows the list.
        viewReference?.get()?.apply {
            this.visibility = View.VISIBLE
        } ?: run {
            this.visibility = View.VISIBLE
        }
    }

    /**
     * Augment the SavedState/State of the RecyclerView
     */
    enum class ViewState {
        NORMAL,
        EMPTY,
        ERROR,
        LOADING;
    }
}
