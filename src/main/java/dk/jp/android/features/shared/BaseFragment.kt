/*
 * Base fragment that attaches through the wrapped context and gives subclasses typed access to the
 * host when it is an ArticleListActivity. Both accessors return null when the fragment is detached
 * or has a different host.
 */
package dk.jp.android.features.shared

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.helpers.wrap
import dk.jp.android.features.articleList.ArticleListActivity

open class BaseFragment : Fragment() {
    override fun onAttach(context: Context) {
        super.onAttach(context.wrap())
    }

    fun getArticleListActivity(): ArticleListActivity? = lifecycleActivity as? ArticleListActivity

    fun articleListActivity(): ArticleListActivity? = getArticleListActivity()

    /** The activity the fragment is attached to, null when detached. */
    val lifecycleActivity: FragmentActivity?
        get() = activity

}
