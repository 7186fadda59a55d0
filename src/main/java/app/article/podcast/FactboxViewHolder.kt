/*
 * Shows a collapsible factbox: a header above a nested list of article content that is clipped to
 * two lines of text while collapsed and grows to its full height when expanded. bind sizes the
 * list from the collapsed flag, fills in the header and the nested adapter, and wires the toggle.
 * A toggle click calls expand or collapse, which set the new list height and gradient overlay and
 * then run a ChangeBounds transition on the parent view. When that transition ends, the arrow
 * indicator rotates. The animating flag, set by the transition listeners, makes clicks ignored
 * while a transition is running.
 */
package app.article.podcast

import android.transition.ChangeBounds
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.RotateAnimation
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import databinding.FactboxBinding
import dk.watchmedier.itwatch.R
import kotlin.math.ceil
import kotlin.math.roundToInt
import app.article.content.ArticleContent
import app.article.content.FactboxItem
import adapter.ArticleContentAdapter
import app.helpers.TransitionListeners

class FactboxViewHolder(itemView: View) : ArticleContentHolder(itemView) {
    /**
     * Kept across rebinds of this holder; bind reads it to pick the list height, so an expanded
     * box stays expanded when rebound.
     */
    var collapsed = true
    /**
     * True from the transition's start callback until its end callback.
     */
    var animating = false
    val foreground = FactboxBinding.bind(itemView).foregroundGradient
    private val contentList = FactboxBinding.bind(itemView).rvFactboxCollapsibleContent
    private val collapseIndicator = FactboxBinding.bind(itemView).imgCollapsedIndicator
    /**
     * Lazy, so it is read once on first use; if the item has no ViewGroup parent at that moment,
     * the cached value is null and animateToggle runs no transition.
     */
    val parentView: ViewGroup? by lazy { itemView.parent as? ViewGroup }
    private val resources = itemView.context.resources
    /**
     * Laid over the list only while collapsed, and cleared by expand.
     */
    private val gradientDrawable =
        ResourcesCompat.getDrawable(resources, R.drawable.gradient, itemView.context.theme)

    // The collapsed list shows two lines of article text.
    private val collapsedHeight =
        ceil(resources.getDimension(R.dimen.lineheight_article_text).times(2)).roundToInt()

    override fun bind(element: ArticleContent) {
        // The height is applied before the content on every bind, so a recycled holder matches its
        // own collapsed state.
        setListHeight(if (collapsed) collapsedHeight else ViewGroup.LayoutParams.WRAP_CONTENT)
        setHeaderVisible(false)
        val binding = FactboxBinding.bind(itemView)
        if (element is FactboxItem) {
            binding.rvFactboxCollapsibleContent.layoutManager = LinearLayoutManager(itemView.context)
            binding.rvFactboxCollapsibleContent.adapter = ArticleContentAdapter()
            binding.tvFactboxHeader.text =
                if (element.header.isNullOrBlank()) {
                    // A null or blank header falls back to the string resource.
                    itemView.context.getString(R.string.factbox_header_fallback)
                } else {
                    element.header
                }
            (binding.rvFactboxCollapsibleContent.adapter as? ArticleContentAdapter)?.setItems(element.items)
        }
        binding.factboxToggle.setOnClickListener { onToggleClicked(it) }
    }

    private fun onToggleClicked(factboxToggle: View?) {
        // Dropping clicks mid-transition keeps a second transition from starting before the first
        // one's end callback has run.
        if (!animating) {
            if (collapsed) expand() else collapse()
        }
    }

    fun collapse() {
        setListHeight(collapsedHeight)
        foreground.foreground = gradientDrawable
        // The rotation property is reset to 0 because the RotateAnimation, not the property, draws
        // the indicator's angle; here it turns from 180 back to 0 over 150 ms.
        collapseIndicator.rotation = 0f
        animateToggle(createRotation(180f, 0f, 150))
        collapsed = true
    }

    fun expand() {
        setListHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        foreground.foreground = null
        collapseIndicator.rotation = 0f
        animateToggle(createRotation(0f, 180f, 150))
        collapsed = false
    }

    /**
     * Rotates about the view's centre (0.5 of its own width and height), decelerating and running
     * once; fillAfter keeps the end angle drawn but does not change the view's rotation property.
     */
    fun createRotation(startAngle: Float, endAngle: Float, duration: Long) =
        RotateAnimation(
            startAngle,
            endAngle,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        ).apply {
            interpolator = DecelerateInterpolator()
            repeatCount = 0
            this.duration = duration
            fillAfter = true
        }

    /**
     * Sets the real rotation property to 180 for an expanded box, since the fillAfter angle from
     * createRotation exists only while that animation is attached.
     */
    fun restoreIndicatorRotation() {
        if (!collapsed) {
            collapseIndicator.rotation = 180f
        }
    }

    /**
     * Reassigning layoutParams requests a new layout; only mutating the height field would not
     * trigger one.
     */
    fun setListHeight(newHeight: Int) {
        val layoutParams = contentList.layoutParams
        layoutParams.height = newHeight
        contentList.layoutParams = layoutParams
    }

    /**
     * The new height was set just before this but is not laid out yet, so ChangeBounds animates
     * the parent's children from their old bounds to the new ones. The indicator starts rotating
     * only after the bounds animation ends.
     */
    fun animateToggle(rotation: RotateAnimation) {
        val changeBounds = ChangeBounds().apply {
            TransitionListeners.onStart(this) { animating = true }
            TransitionListeners.onEnd(this) {
                collapseIndicator.startAnimation(rotation)
                animating = false
            }
        }

        parentView?.let { animateTransition(it, changeBounds) }
    }
}
