package dk.jp.android.features.shared

import android.content.Context
import androidx.fragment.app.Fragment
import helpers.wrap
import dk.jp.android.features.articleList.ArticleListActivity

open class BaseFragment : Fragment() {
    /**
     * Every subclass attaches with the wrapped context, not the raw one.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context.wrap())
    }

    /**
     * Null unless the host is an ArticleListActivity.
     */
    fun getArticleListActivity() = lifecycleActivity as? ArticleListActivity

}
