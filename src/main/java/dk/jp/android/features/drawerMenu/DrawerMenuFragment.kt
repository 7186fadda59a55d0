/*
 * Shows a navigation drawer whose menu is rebuilt from the activity-scoped view model's section
 * list, and whose header shows the user's name or email and an IP-access badge. onCreateView
 * inflates the binding, wires the header buttons and starts observing both LiveData streams. A
 * section change rebuilds the menu, and an access change retitles the login item and rebinds the
 * header. Each menu item id is an index into the flattened list built by rebuildMenu, so a tap
 * maps back to its section, which is dispatched by type to the host through DrawerMenuCallbacks
 * before the drawer closes.
 */
package dk.jp.android.features.drawerMenu

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.viewModelScope
import app.helpers.ArticleIdUtils
import app.helpers.getSimpleClassName
import app.helpers.logTag
import app.helpers.nullIfEmpty
import com.google.android.material.navigation.NavigationView
import dagger.hilt.android.AndroidEntryPoint
import dk.jp.android.features.shared.BaseFragment
import dk.jp.android.network.entities.menus.SectionsItem
import dk.jp.common.JPLog
import dk.jp.jpauthmanager.models.UserAccessData
import dk.watchmedier.itwatch.R
import java.lang.ref.WeakReference
import databinding.DrawerHeaderBinding
import databinding.DrawerMenuBinding
import kotlinx.coroutines.launch

@AndroidEntryPoint(BaseFragment::class)
class DrawerMenuFragment : Hilt_DrawerMenuFragment() {

	var binding: DrawerMenuBinding? = null
	/**
	 * Set only when the host also implements DrawerMenuCallbacks, and cleared in onDetach, so
	 * every callback call is null-safe and is silently skipped otherwise.
	 */
	var listener: WeakReference<DrawerMenuCallbacks>? = null
	private val viewModel: DrawerMenuViewModel by activityViewModels()
	private var sections: List<SectionsItem> = listOf()
		private set

	private fun onTopButtonClick(view: View) {
		listener?.get()?.onTopAction()
		getArticleListActivity()?.closeDrawer()
	}

	private fun onBottomButtonClick(view: View) {
		listener?.get()?.onBottomAction()
		getArticleListActivity()?.closeDrawer()
	}

	private fun onMenuItemSelected(newMenuItems: List<SectionsItem>, menuItem: MenuItem): Boolean {
		// rebuildMenu adds exactly one newMenuItems entry per menu id, in id order, so the id is a
		// valid index; a submenu's own id maps to its parent section.
		val item = newMenuItems[menuItem.itemId]
		onSectionItemClicked(item = item)
		return true
	}

	private fun onSectionsChanged(data: List<SectionsItem>) {
		rebuildMenu(data)
	}

	private fun onUserAccessChanged(data: UserAccessData?) {
		updateLoginItemTitle()
		binding?.navigation?.let {
			bindHeader(it)?.apply { bindUserInfo(this) }
		}
	}

	private fun bindHeader(navView: NavigationView): DrawerHeaderBinding? {
		val header = navView.getHeaderView(0)
		// A header that is not a LinearLayoutCompat yields null, so callers skip header binding
		// and button wiring.
		if (header !is LinearLayoutCompat) return null
		return DrawerHeaderBinding.bind(header)
	}

	private fun onSectionItemClicked(item: SectionsItem) {
		// Types not matched below fall through to onItemClicked; the drawer closes after every
		// branch.
		when (item.type) {
			"blank_login"->{
				getArticleListActivity()?.checkAuthentication()
			}
			"podcast_show" -> {
				listener?.get()?.onPodcastShowClicked(item)
			}
			"blank_debug" -> {
				listener?.get()?.onDebugItemClicked(item.title)
			}
			"blank_reading_list", "blank_reading_list_2" -> {
				listener?.get()?.onPageOpened(item.title)
			}
			"podcast_menuitem" -> {
				listener?.get()?.onPodcastMenuItemClicked(item)
			}
			"service_page", "service_page_2", "service_page_3" -> {
				listener?.get()?.onServicePageClicked(item = item)
			}
			else -> {
				listener?.get()?.onItemClicked(item)
			}
		}
		getArticleListActivity()?.closeDrawer()
	}

	private fun rebuildMenu(data: List<SectionsItem>) {
		binding?.navigation?.let { navView ->
			// Menu item ids are the positions of their sections in newMenuItems
			val newMenuItems = mutableListOf<SectionsItem>()
			navView.menu.clear()
			var menuId = 0
			var groupId = 0
			data.forEachIndexed { index, item ->
				if (item.type == "podcast_menuitem") {
					val podcastShows = item.children?.filter {
						it.type == "podcast_show"
					}?.nullIfEmpty() ?: return@forEachIndexed
					navView.menu.add(groupId, menuId++, 0, item.title)

					when (podcastShows.size == 1) {
						true -> newMenuItems.add(podcastShows[0])
						else -> newMenuItems.add(item)
					}
				} else if (item.children.isNullOrEmpty()
						.not()
				) {
					// groupId is incremented after the submenu takes it, so its children share the
					// next group. Example: for [login, News(A, B), Sport], login is id 0 in group
					// 0, News is id 1 in group 0, A and B are ids 2 and 3 in group 1, and Sport is
					// id 4 in group 2.
					val subMenu = navView.menu.addSubMenu(groupId++, menuId++, 0, item.title) ?: return@forEachIndexed
					newMenuItems.add(item)

					item.children?.forEach {
						subMenu.add(groupId, menuId++, 0, it.title)
						newMenuItems.add(it)
					}
				} else {
					// A plain item starts a new group when it follows the login item or a section
					// with children.
					if (index > 0) {
						val prevItem = data[index - 1]
						if (
							prevItem.type == "blank_login" ||
							prevItem.children.isNullOrEmpty().not()
						) groupId++
					}

					navView.menu.add(groupId, menuId++, 0, item.title)
					newMenuItems.add(item)
				}
			}
			// Stores the flattened list, not the raw data, so the login and latest-news lookups
			// also find child sections.
			sections = newMenuItems
			updateLoginItemTitle()
			bindHeader(navView)?.apply {
				bindUserInfo(this)
			}
			// The listener is replaced on each rebuild so that it captures the list matching the
			// current ids.
			navView.setNavigationItemSelectedListener { onMenuItemSelected(newMenuItems = newMenuItems, it) }
		}
	}

	private fun updateLoginItemTitle() {
		// With no login section or no access value yet, the title is left unchanged.
		val loginItem = sections.firstOrNull { it.type == "blank_login" } ?: return
		val accessData = viewModel.getUserAccessData()
			.value ?: return
		val text = when (accessData.isLoggedIn) {
			true -> context?.getString(R.string.logout)
			else -> context?.getString(R.string.login)
		}
		loginItem.title = text
		// Retitles the first menu item, which is the login entry when it heads the list, as it
		// does in the view model's default items.
		binding?.navigation?.menu?.getItem(0)?.title = loginItem.title
	}

	private fun observeData() {
		viewModel.apply {
			// Both observers are bound to the view lifecycle and are also removed explicitly in
			// onDestroyView before the binding is cleared.
			getSectionsLiveData().observe(viewLifecycleOwner, ::onSectionsChanged)
			getUserAccessData().observe(viewLifecycleOwner, ::onUserAccessChanged)
		}
	}

	private fun bindUserInfo(header: DrawerHeaderBinding) {
		val access = viewModel.getUserAccessData()
			.value ?: return
		header.userText.apply {
			text = when (access.isLoggedIn) {
				// When logged in, this uses the first name from nameOfUser, falling back to the
				// email if the name is null; when logged out it is null.
				true -> access.nameOfUser?.let { ArticleIdUtils.firstName(it) } ?: access.emailOfUser
				else -> null
			}
			// Blank text hides the whole user container, not just the text view.
			if (text.isNullOrBlank()) {
				header.userContainer.visibility = View.GONE
			} else {
				visibility = View.VISIBLE
				header.userContainer.visibility = View.VISIBLE
			}
		}
		header.ipAccess.visibility = when (access.hasIPAccess) {
			true -> View.VISIBLE
			else -> View.GONE
		}
	}

	/**
	 * Does nothing without a blank_latest_news section; otherwise it acts like a tap, which goes
	 * through onItemClicked and closes the drawer.
	 */
	fun openLatestNews() {
		val item = sections.firstOrNull { it.type == "blank_latest_news" }
			?: return
		onSectionItemClicked(item = item)
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// DrawerMenuListener is a required marker on the host, while DrawerMenuCallbacks is
		// optional.
		if (context !is DrawerMenuListener) {
			throw RuntimeException(context.toString() + " must implement DrawerMenuListener")
		}

		if (context is DrawerMenuCallbacks) {
			listener = WeakReference(context)
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		viewModel.viewModelScope.launch {
			JPLog.log(this@DrawerMenuFragment.logTag(), "Initializing ${viewModel.getSimpleClassName()}")
		}

		binding = DrawerMenuBinding.inflate(inflater, container, false).apply {
			// The top and bottom buttons get their click handlers only if the header binds.
			bindHeader(navigation)?.run {
				topButton.setOnClickListener(::onTopButtonClick)
				bottomButton.setOnClickListener(::onBottomButtonClick)
			}
		}

		observeData()
		return binding?.root!!
	}

	override fun onDestroyView() {
		viewModel.getSectionsLiveData()
			.removeObservers(viewLifecycleOwner)
		viewModel.getUserAccessData()
			.removeObservers(viewLifecycleOwner)
		binding = null
		super.onDestroyView()
	}

	override fun onDetach() {
		super.onDetach()
		listener = null
	}

	interface DrawerMenuCallbacks {
		fun onTopAction()
		fun onBottomAction()
		fun onItemClicked(item: SectionsItem)
		fun onPageOpened(page: String?)
		fun onDebugItemClicked(title: String?)
		fun onPodcastMenuItemClicked(menuItem: SectionsItem)
		fun onPodcastShowClicked(showItem: SectionsItem)
		fun onServicePageClicked(item: SectionsItem)
	}

	interface DrawerMenuListener
}
