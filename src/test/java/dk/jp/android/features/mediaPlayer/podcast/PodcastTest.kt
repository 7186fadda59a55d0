/*
 * Drives the podcast feature in Robolectric against a BffServer started on a temporary copy of the
 * stub data. It covers opening shows from the drawer or from articles, playing through
 * PodcastService, notification actions, saved positions and analytics events. With the main looper
 * paused, the test also plays the system's role. host() runs the service the app asked to start
 * and hands its binder to the app's connections, and idleUntil advances the looper. setUp sets the
 * server URL properties and registers the raw decoder before building the activity, so the app and
 * player find both from the start.
 */
package dk.jp.android.features.mediaPlayer.podcast

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import app.api.ApiClient
import bffserver.BffServer
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import dk.jp.android.idleUntil
import dk.jp.android.shownViews
import entities.PlaybackPositionEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.android.features.mediaPlayer.RealTimeAudioTrack
import dk.jp.android.features.mediaPlayer.addRawAudioDecoder
import dk.jp.android.features.roomStorage.JPRoomDatabase
import dk.watchmedier.itwatch.R
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog

/** Podcasts against the server stand-in's sample show (three episodes of generated silence). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h1600dp", shadows = [RealTimeAudioTrack::class])
class PodcastTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var server: BffServer
    private lateinit var controller: ActivityController<ArticleListActivity>
    /**
     * Null until host() first builds the service. Tests that destroy it set this back to null, so
     * the next host() builds and binds a fresh service and tearDown does not destroy it twice.
     */
    private var service: ServiceController<PodcastService>? = null
    private val activity get() = controller.get()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        // Tests overwrite files such as menu.json or articles in this copy, leaving the stubs
        // untouched. The path is relative to the directory the tests run in.
        File("../stubs/bffserver/data").copyRecursively(folder.root)
        server = BffServer(folder.root).start()
        System.setProperty(ApiClient.BASE_URL_PROPERTY, server.url)
        System.setProperty(ApiClient.PODCAST_API_URL_PROPERTY, server.url)
        addRawAudioDecoder()
        controller = Robolectric.buildActivity(ArticleListActivity::class.java).setup()
        // The activity is ready once the frontpage section title is shown.
        idleUntil { "Forside" in texts() }
    }

    @After
    fun tearDown() {
        // The service goes first, while the server it may still call is running.
        service?.destroy()
        server.stop()
        System.clearProperty(ApiClient.BASE_URL_PROPERTY)
        System.clearProperty(ApiClient.PODCAST_API_URL_PROPERTY)
    }

    private fun views(view: View = activity.window.decorView) = shownViews(view)

    private fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

    /** The podcast row showing [title]. */
    private fun row(title: String): View {
        // Throws NoSuchElementException if no shown TextView has exactly this text. Otherwise it
        // climbs parents until one contains the row's action button.
        var view: View = views().filterIsInstance<TextView>().first { it.text.toString() == title }
        while (view.findViewById<View>(R.id.action_button) == null) view = view.parent as View
        return view
    }

    /**
     * createdFromResId gives the resource id the icon was loaded from, so tests compare it with
     * R.drawable ids.
     */
    private fun icon(title: String) = shadowOf(row(title).findViewById<ImageView>(R.id.action_icon).drawable).createdFromResId

    private fun clickMenu(title: String) {
        val menu = activity.findViewById<NavigationView>(R.id.navigation).menu
        // The drawer menu may fill in only after loading, so wait for the title first. Then
        // trigger its item as a tap would.
        idleUntil { (0 until menu.size()).any { menu.getItem(it).title == title } }
        menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }.itemId, 0)
    }

    /** The host's part: runs the service the app started and connects the app's bindings to it. */
    private fun host(): PodcastService {
        // Drains every started-service intent and keeps the last one carrying an episode, so
        // earlier starts are skipped. last throws if no such intent was sent.
        val intent = generateSequence { shadowOf(app).nextStartedService }.last { it.hasExtra("PODCAST_EPISODE_KEY") }
        val created = service == null
        // A running service is reused and each new intent arrives as a further startCommand, as
        // Android delivers starts to a running service.
        val controller = service ?: Robolectric.buildService(PodcastService::class.java, intent).create().also { service = it }
        controller.withIntent(intent).startCommand(0, 1)
        // Only a freshly built service is bound. Connections made before it existed are connected
        // by hand, once each thanks to distinct.
        if (created) {
            val binder = controller.get().onBind(PodcastService.newIntent(app))
            // Later binds, such as the app's on each play, get the running service, as on Android.
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PodcastService::class.java), binder)
            shadowOf(app).boundServiceConnections.distinct().forEach { it.onServiceConnected(ComponentName(app, PodcastService::class.java), binder) }
        }
        return controller.get()
    }

    /**
     * Null when no notification with this id is posted, for example after the service cancels it.
     */
    private fun notification(): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(46697)

    private fun press(action: String) {
        // Fires the action's PendingIntent, then runs the main looper so the service handles it
        // before the test reads any state.
        notification()!!.actions.first { it.title == action }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * False while no playback state has been published yet.
     */
    private fun playing(service: PodcastService) = service.playbackStateLiveData.value?.state == PlaybackStateCompat.STATE_PLAYING

    /**
     * Blocks on the IO dispatcher for the database read. Null when the episode has no stored row.
     */
    private fun savedPosition(id: Long) = runBlocking(Dispatchers.IO) { JPRoomDatabase.getDatabase(app)!!.podcastEpisodeDao().findById(id)?.position }

    /** The positions tracked (analytics stand-in) for [action] on episode [id]. */
    private fun tracked(action: String, id: Long) = FirebaseAnalytics.getInstance().events.map { it.params }
        .filter { it?.getString("episode_id") == "$id" && it.getString("action") == action }.map { it!!.getLong("position_ms") }

    @Test
    fun showFromDrawerListsEpisodesPlaysSecondWithNotificationAndResumesAfterStop() {
        clickMenu("Podcasts")
        // The last episode's title shows that the whole show has loaded.
        idleUntil { "AI i udviklingsteamet" in texts() }
        val shown = texts()
        listOf("Cloud i det offentlige", "Sikkerhed efter NIS2", "AI i udviklingsteamet", "(01:05)", "(01:10)", "(01:15)")
            .forEach { assertTrue("$it in $shown", it in shown) }

        // Tapping play makes the app start the service; host() then runs it.
        row("Sikkerhed efter NIS2").findViewById<View>(R.id.action_button).performClick()
        var service = host()
        // Waits for all three signs of playback: player state, notification and the row's pause
        // icon.
        idleUntil { playing(service) && notification() != null && icon("Sikkerhed efter NIS2") == R.drawable.ic_podcast_pause }
        assertTrue(playing(service))
        // The open list follows the player: only the playing episode's row offers pause.
        assertEquals(listOf(R.drawable.ic_podcast_play, R.drawable.ic_podcast_pause, R.drawable.ic_podcast_play),
            listOf("Cloud i det offentlige", "Sikkerhed efter NIS2", "AI i udviklingsteamet").map(::icon))
        assertEquals("Sikkerhed efter NIS2", notification()!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The notification's actions are listed in this order.
        assertEquals(listOf("restart", "rewind", "pause", "fastforward", "stop", "Stop"), notification()!!.actions.map { it.title.toString() })
        // On SDK 34 startForeground needs the media playback type and its permission.
        val serviceInfo = app.packageManager.getServiceInfo(ComponentName(app, PodcastService::class.java), 0)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, serviceInfo.foregroundServiceType)
        val permissions = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        assertTrue(Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK in permissions)

        // One fastforward from near the start must reach at least 15000 ms.
        press("fastforward")
        val position = service.playerPosition
        assertTrue("$position", position >= 15000)
        // Stop must save a position, remove the notification and stop the service itself.
        press("stop")
        idleUntil { savedPosition(102) != null }
        assertNull(notification())
        assertTrue(!playing(service) && shadowOf(service).isStoppedBySelf)
        assertTrue("${savedPosition(102)}", savedPosition(102)!! >= position)
        // The service is destroyed and forgotten here, so the next play builds a new one.
        this.service!!.destroy()
        this.service = null
        // Closing, the service saves where the player came to rest.
        idleUntil(1) { false }
        // Read after idling, so this is the value saved when the service closed.
        val saved = savedPosition(102)!!

        row("Sikkerhed efter NIS2").findViewById<View>(R.id.action_button).performClick()
        service = host()
        idleUntil { playing(service) }
        // The Started event reports the position playback resumed from, which is the saved one.
        assertEquals(saved, tracked("Started", 102).last())
        assertTrue(service.playerPosition >= saved)

        // Closing the service mid-episode keeps where it got to.
        press("fastforward")
        val reached = service.playerPosition
        this.service!!.destroy()
        this.service = null
        // Destroying saves asynchronously, so wait for the stored position to catch up.
        idleUntil { savedPosition(102)!! >= reached }
        assertTrue("${savedPosition(102)} < $reached", savedPosition(102)!! >= reached)
    }

    @Test
    fun articleEpisodeRowsPlayPauseAndShowPosition() {
        // The article body embeds episodes 101 and 102 as player rows.
        File(folder.root, "articles/p1.json").writeText("""{"id":"p1","titles":{"default":"Lyt med"},
            "bodyText":"<p>Hør afsnittet.</p><div data-episode-id=\"101\"></div><div data-episode-id=\"102\"></div>","lastModified":1000,"locked":false}""")
        // Stopped in the episode's last minute: it counts as heard, so playing starts over.
        runBlocking(Dispatchers.IO) { JPRoomDatabase.getDatabase(app)!!.podcastEpisodeDao().upsert(PlaybackPositionEntity(101, duration = 65000, position = 64500)) }
        activity.openArticle("p1")
        val title = "Cloud i det offentlige"
        val positionText = { row(title).findViewById<TextView>(R.id.position_text).text.toString() }
        // 64500 ms is shown truncated to whole seconds as 01:04.
        idleUntil { title in texts() && positionText() == "01:04" }
        assertEquals(R.drawable.ic_podcast_play, icon(title))
        assertEquals("01:04", positionText())

        row(title).findViewById<View>(R.id.action_button).performClick()
        val service = host()
        // Playing from 0 moves the position text off both 00:00 and the old 01:04.
        idleUntil { icon(title) == R.drawable.ic_podcast_pause && positionText() !in listOf("00:00", "01:04") }
        assertTrue(playing(service))
        // Started reports 0 because the saved position lay in the last minute.
        assertEquals(0L, tracked("Started", 101).last())
        // Zero-padded mm:ss strings compare in time order, so plain string comparison works here.
        assertTrue(positionText(), positionText() > "00:00" && positionText() < "01:04")

        row(title).findViewById<View>(R.id.action_button).performClick()
        // Pausing saves the new position over the old 64500.
        idleUntil { icon(title) == R.drawable.ic_podcast_play && savedPosition(101) != 64500L }
        assertTrue(!playing(service))
        assertTrue(savedPosition(101)!! in 1000L..60000L)

        // Starting the other row while this one plays leaves only the other one with pause.
        row(title).findViewById<View>(R.id.action_button).performClick()
        // Each play sends a new start intent that host() delivers to the running service.
        host()
        idleUntil { icon(title) == R.drawable.ic_podcast_pause }
        row("Sikkerhed efter NIS2").findViewById<View>(R.id.action_button).performClick()
        host()
        // Both icons are checked together, because switching episodes updates the rows
        // asynchronously.
        idleUntil { icon("Sikkerhed efter NIS2") == R.drawable.ic_podcast_pause && icon(title) == R.drawable.ic_podcast_play }
        assertEquals(listOf(R.drawable.ic_podcast_play, R.drawable.ic_podcast_pause), listOf(title, "Sikkerhed efter NIS2").map(::icon))
    }

    @Test
    fun menuItemWithSeveralShowsOffersThemAndFailedDownloadSaysNoInternet() {
        // The second show's feed is expected to fail to load, as the no-internet check below
        // requires.
        File(folder.root, "menu.json").writeText("""{"frontpageIds":["frontpage"],"sections":[
            {"title":"Forside","type":"frontpage","url":"frontpage"},
            {"title":"Podcasts","type":"podcast_menuitem","children":[
              {"title":"IT-nyheder Podcast","type":"podcast_show","url":"{{server}}/podcasts/itwatch.json"},
              {"title":"Gammel show","type":"podcast_show","url":"{{server}}/podcasts/gone.json"}]}]}""")
        // The activity is rebuilt so the app reads the rewritten menu.
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(ArticleListActivity::class.java).setup()
        idleUntil(3) { false }
        clickMenu("Podcasts")
        idleUntil { false }
        // A menu item with several shows opens a dialog listing them.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf("IT-nyheder Podcast", "Gammel show"), (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() })
        // Picks the second show, whose failed load shows the no-internet message.
        dialog.listView.performItemClick(null, 1, 1)
        idleUntil { activity.getString(R.string.loading_no_internet) in texts() }
        assertTrue(activity.getString(R.string.loading_no_internet) in texts())
        clickMenu("Podcasts")
        idleUntil(1) { false }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        idleUntil { "AI i udviklingsteamet" in texts() }
        assertTrue("Cloud i det offentlige" in texts())
    }
}
