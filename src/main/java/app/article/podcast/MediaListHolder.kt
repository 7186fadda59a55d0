/*
 * Row listing media credits in a nested list. Each bind builds a fresh layout manager and adapter
 * and fills them with title, byline or contributor items, hiding the whole row when none apply.
 * unbind empties the current adapter.
 */
package app.article.podcast

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import config.FeatureFlags
import app.article.content.ArticleContent
import app.article.content.MediaListContent
import databinding.MediaListBinding
import app.helpers.loadLogo
import medialist.ByLineItem
import medialist.ContributorItem
import medialist.ContributorListItem
import medialist.MediaListAdapter
import medialist.TitleItem

class MediaListHolder(view: View) : ArticleContentHolder(view) {
  override fun bind(content: ArticleContent) {
    val binding = MediaListBinding.bind(itemView)
    val mediaData = content as MediaListContent
    val contributorsAsList = FeatureFlags.contributorsAsList
    binding.root.visibility = View.VISIBLE
    binding.footer.visibility = View.VISIBLE
    binding.recycler.layoutManager = LinearLayoutManager(itemView.context)
    binding.recycler.adapter = MediaListAdapter()
    val items = mutableListOf<Any>()

    val validMediaData = binding.recycler.run {
      visibility = View.VISIBLE
      // The ?: chain uses only the first source present: a title wins over a byline, which wins
      // over contributors. Contributors count only if at least one has a non-blank full name. For
      // example, the names " " and "Ann" pass, giving one list item with the flag on or two
      // contributor items with it off.
      mediaData.title?.let { title ->
        items.add(TitleItem(title))
      } ?: mediaData.byline?.let { byline ->
        items.add(ByLineItem(byline))
      } ?: mediaData.contributors?.takeIf { list ->
        list.firstOrNull { it.fullName?.isNotBlank() == true } != null
      }?.let { list ->
        if (contributorsAsList) {
          items.add(ContributorListItem(list))
        } else {
          list.forEach { contributor ->
            items.add(ContributorItem(contributor))
          }
        }
      }
    }

    // This is non-null whenever a branch above ran, since each branch's let yields a value.
    validMediaData?.let {
      if (contributorsAsList) {
        loadLogo(binding.imgCrossPublishedByline, mediaData.byLineImage)
      }
      (binding.recycler.adapter as? MediaListAdapter)?.let {
        it.setItems(items)
        it.notifyDataSetChanged()
      }
    } ?: binding.run {
      title.visibility = View.GONE
      recycler.visibility = View.GONE
      footer.visibility = View.GONE
      root.visibility = View.GONE
    }
  }

  override fun unbind() {
    itemView.run {
      (MediaListBinding.bind(this).recycler.adapter as? MediaListAdapter)?.run {
        clearItems()
      }
    }
  }
}
