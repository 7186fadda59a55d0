/*
 * Builds the drawer's section list from menus pushed by the repository, to which it registers
 * itself weakly as the menu listener. Each received menu is prefixed with default items, a login
 * entry plus a debug entry when the feature flag is on, then filtered by type against a resource
 * whitelist. The result is posted to LiveData that the fragment observes.
 */
package dk.jp.android.features.drawerMenu

import android.content.Context
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.helpers.ArticleIdUtils
import app.helpers.getSimpleClassName
import app.repository.Repository
import auth.AuthManager
import dk.jp.android.app.JpApplication
import dk.jp.android.network.entities.menus.SectionsItem
import dk.jp.common.JPLog
import dk.watchmedier.itwatch.R
import drawermenu.MenuChangedListener
import config.FeatureFlags
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.lang.ref.WeakReference
import base.BaseViewModel
import app.model.Menu

@HiltViewModel
class DrawerMenuViewModel @Inject constructor(firestoreRepo: Repository, authManager: AuthManager, localBroadcastManager: LocalBroadcastManager) : BaseViewModel(authManager, localBroadcastManager), MenuChangedListener
{
	private val menuWhiteList = getApplicationContext().resources.getStringArray(R.array.menu_white_list)
	val defaultItems = mutableListOf(
		SectionsItem(title = getApplicationContext().getString(R.string.login), type = "blank_login")
	)

	private val sectionsLiveData = MutableLiveData<List<SectionsItem>>()
	fun getSectionsLiveData(): LiveData<List<SectionsItem>> = sectionsLiveData

	init {
		firestoreRepo.setMenuChangedListener(WeakReference(this@DrawerMenuViewModel))
		// The debug entry is appended after login, so the login entry stays first.
		if (FeatureFlags.debug_menu_enabled) defaultItems.add(SectionsItem(title = "DEBUG", type = "blank_debug"))
	}

	override fun onMenuReceived(menu: Menu?) {
		// A null menu leaves the previously posted list unchanged.
		if (menu == null) {
			JPLog.log(getSimpleClassName(), "GOT AN EMPTY MENU")
			return
		}

		JPLog.log(getSimpleClassName(), "GOT A NEW MENU..... $menu")
		val tmpSectionsList = mutableListOf<SectionsItem>()
		tmpSectionsList.addAll(defaultItems)
		menu.sections?.let {
			tmpSectionsList.addAll(it)
		}

		// Only section types listed in menu_white_list are shown
		sectionsLiveData.postValue(tmpSectionsList
			.filter {
				// Only top-level items are checked, so default items can be dropped too, while
				// their children pass through unfiltered.
				ArticleIdUtils.inWhiteList(menuWhiteList, it.type)
			})
	}

	fun getApplicationContext(): Context = JpApplication.instance.applicationContext
}
