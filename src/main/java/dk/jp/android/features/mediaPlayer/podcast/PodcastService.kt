/*
 * Plays podcast episodes through an ExoPlayer and reports playback state to bound clients through
 * LiveData, and to the system through a media session and a foreground notification. An Intent
 * that carries an episode, from onStartCommand, onBind or a prepare-from-URI request that
 * downloads episode JSON, goes to handleIntent. handleIntent saves the old episode's position,
 * loads the new episode's saved position on an IO thread and then calls playEpisode on the main
 * thread. playEpisode loads the media item, stores the episode fields in atomic references and
 * posts metadata. Those references are the fallback for the notification and the queue navigator
 * when the session metadata is incomplete. The control methods seek, save positions through
 * episodeDao and report events to jpTracking.
 */
package dk.jp.android.features.mediaPlayer.podcast

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.ResultReceiver
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.util.NotificationUtil
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import dk.jp.android.app.JpApplication
import dk.jp.android.features.mediaPlayer.podcast.entities.PodcastEpisode
import dk.jp.android.features.roomStorage.JPRoomDatabase
import dk.jp.android.utils.AnalyticsTracker.PlaybackStopReason
import dk.jp.common.JPLog
import app.helpers.ArticleIdUtils
import app.helpers.EpisodeTracker
import app.helpers.Helpers
import app.api.ApiClient
import com.google.android.exoplayer2.C
import playback.ExoPlayerFactory
import spreaker.EpisodeResponse
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly
import entities.PlaybackPositionEntity
import dao.PodcastEpisodeDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.HashMap
import java.util.concurrent.atomic.AtomicReference
import dk.watchmedier.itwatch.R
import mediaservice.BaseMediaService
import mediaservice.Defaults
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * Hilt generates the Hilt_PodcastService base from BaseMediaService. The lateinit session,
 * connector, controller and notification manager are assigned only in onCreate, so control methods
 * that touch them must not run before it.
 */
@AndroidEntryPoint(BaseMediaService::class)
class PodcastService : Hilt_PodcastService() {
    /**
     * Created in onCreate and released in onDestroy. Its token goes to the notification manager,
     * and the connector drives it from the player.
     */
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaSessionConnector: MediaSessionConnector
    /**
     * A controller over this service's own session. Its callback copies session metadata and
     * playback state into the LiveData, and buildMetadata reads from it.
     */
    private lateinit var mediaController: MediaControllerCompat
    private lateinit var playerNotificationManager: PlayerNotificationManager

    /**
     * Filled by Hilt injection. It receives the playback events: start, end, manual stop, app
     * close, and the skip-from and skip-to positions.
     */
    @Inject
    lateinit var jpTracking: EpisodeTracker

    /**
     * Set by playEpisode and null until the first episode. While it is null, tracking, saving and
     * fast-forward clamping are skipped.
     */
    private var currentEpisode: PodcastEpisode? = null
    /**
     * Created on first access, which is the setPlayer call in onCreate. The listener handles only
     * STATE_ENDED and reports StoppedDone at the position where playback ended.
     */
    private val player by lazy {
        val player = ExoPlayerFactory.create(applicationContext, C.AUDIO_CONTENT_TYPE_SPEECH)
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_ENDED -> {
                        // The episode is captured when the state change arrives, so the coroutine
                        // reports that episode even if currentEpisode changes before it runs.
                        currentEpisode?.let { currentEpisode ->
                            serviceScope.launch(Dispatchers.Main) {
                                jpTracking.trackEpisodeAction(
                                    currentEpisode, PlaybackStopReason.StoppedDone, position = playerPosition
                                )
                            }
                        }
                    }
                }
            }
        })

        player
    }

    /**
     * Resolves the database again on each access. When getDatabase returns null, reads yield null
     * and writes are skipped through the safe calls.
     */
    private val episodeDao: PodcastEpisodeDao?
        get() = JPRoomDatabase.getDatabase(applicationContext)?.podcastEpisodeDao()

    val playerPosition: Long get() = player.currentPosition

    /**
     * Parent of serviceScope. Cancelling it in onDestroy cancels every coroutine still pending in
     * that scope.
     */
    private val serviceJob = Job()
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)

    /**
     * Seeded with defaults so that observers get a value before the session reports any state. The
     * controller callback replaces it with postValue.
     */
    private val playbackState: MutableLiveData<PlaybackStateCompat> = MutableLiveData<PlaybackStateCompat>().apply {
        value = Defaults.playbackState()
    }

    val playbackStateLiveData: LiveData<PlaybackStateCompat> get() = playbackState

    /**
     * Seeded with defaults. playEpisode replaces it, and so does the controller callback, but only
     * with metadata that passes validateMetadata.
     */
    private val metadata: MutableLiveData<MediaMetadataCompat> = MutableLiveData<MediaMetadataCompat>().apply {
        value = Defaults.metadata()
    }

    val metadataLiveData: LiveData<MediaMetadataCompat> get() = metadata

    /**
     * playEpisode resets it to false and stop sets it to true, so observers can tell an explicit
     * stop apart from a pause.
     */
    private val isStopped = MutableLiveData(false)

    val stoppedLiveData: LiveData<Boolean> get() = isStopped

    /**
     * Lets a client that observed with one lifecycle owner drop all three subscriptions in one
     * call.
     */
    fun removeObservers(lifecycleOwner: LifecycleOwner) {
        playbackStateLiveData.removeObservers(lifecycleOwner)
        metadataLiveData.removeObservers(lifecycleOwner)
        stoppedLiveData.removeObservers(lifecycleOwner)
    }

    /**
     * These hold the current episode's fields, written by playEpisode. The notification adapter
     * and the queue navigator read them as a fallback when the metadata built from the session
     * lacks a value. Atomic references let callback code read them without locking.
     */
    private val episodeIdRef = AtomicReference<String?>(null)
    private val titleRef = AtomicReference<String?>(null)
    private val descriptionRef = AtomicReference<String?>(null)
    private val albumRef = AtomicReference<String?>(null)
    private val mediaUriRef = AtomicReference<Uri?>(null)
    private val artUriRef = AtomicReference<Uri?>(null)
    private val artBitmapRef = AtomicReference<Bitmap?>(null)
    private val durationRef = AtomicReference<Long?>(null)

    companion object {
        // A null episode gives an Intent with no extra. handleIntent ignores such an Intent, and
        // it only starts or binds the service.
        fun newIntent(context: Context, currentEpisode: PodcastEpisode? = null): Intent {
            return Intent(context, PodcastService::class.java).apply {
                currentEpisode?.let { it ->
                    putExtra("PODCAST_EPISODE_KEY", it)
                }
            }
        }
    }

    /**
     * The channel id must match the one given to PlayerNotificationManager.Builder in onCreate, or
     * the notification would be posted to a channel that does not exist. Low importance keeps it
     * silent.
     */
    private fun createNotificationChannel() {
        NotificationUtil.createNotificationChannel(
            this,
            "dk.jp.android.features.mediaPlayer.podCast.NOW_PLAYING",
            R.string.podcast_notification_channel,
            R.string.podcast_notification_channel_description,
            NotificationUtil.IMPORTANCE_LOW
        )
    }

    /**
     * The step comes from an integer resource. Nothing happens when the item is not seekable or
     * the step is zero or less. For example, at position 50_000 with a 15_000 step and a duration
     * of 60_000, the target 65_000 is clamped to 60_000. Without a current episode, the elvis
     * falls back to pos itself, so no clamp applies.
     */
    fun fastForward() {
        val ms: Long = resources.getInteger(R.integer.podcast_notification_increment_ms).toLong()
        if (player.isCurrentMediaItemSeekable && ms > 0) {
            player.currentPosition.let {
                val pos = it + ms
                seekAndLog(it, pos.coerceAtMost(currentEpisode?.duration ?: pos))
            }
        }
    }

    /**
     * Builds metadata through the connector's default provider with no custom keys. The
     * notification adapter, the connector's metadata provider and the queue navigator all call it,
     * often several times for one update.
     */
    private fun buildMetadata(player: Player): MediaMetadataCompat {
        return MediaSessionConnector.DefaultMediaMetadataProvider(
            mediaController, null
        ).getMetadata(player)
    }

    // Returns the metadata only if it has art, an art or icon URI, a title, a description, a media id and a media URI.
    private fun validateMetadata(metadata: MediaMetadataCompat): MediaMetadataCompat? {
        // A null result makes the callers fall back: the controller callback keeps the earlier
        // LiveData value, and the queue navigator builds its description from the stored
        // references.
        if (!metadata.containsKey(MediaMetadataCompat.METADATA_KEY_ART)) return null
        if (!(metadata.containsKey(MediaMetadataCompat.METADATA_KEY_ART_URI) || metadata.containsKey(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI
            ))
        ) return null
        if (!(metadata.containsKey(MediaMetadataCompat.METADATA_KEY_TITLE) || metadata.containsKey(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE
            ))
        ) return null
        if (!metadata.containsKey(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION)) return null
        if (!metadata.containsKey(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)) return null
        if (!metadata.containsKey(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)) return null
        return metadata
    }

    /**
     * Runs the Room query on the caller's thread, and the callers here are on Dispatchers.IO. A
     * null dao, a missing row or a thrown exception all give the default. For example, with no row
     * and a default of 12_000, the result is 12_000.
     */
    private fun loadSavedPosition(episode: PodcastEpisode, default: Long): Long {
        val position: Long? = try {
            episodeDao?.findById(episode.id)?.position
        } catch (e: Exception) {
            JPLog.d(Firebase.crashlytics, Helpers.tag(this), e, "")
            null
        }
        return position ?: default
    }

    /**
     * A null intent, or one without the episode extra, does nothing. The order is: save the old
     * position, load the new one on IO, then play on the main thread.
     */
    private fun handleIntent(intent: Intent?) {
        intent?.apply {
            getParcelableExtra<PodcastEpisode>("PODCAST_EPISODE_KEY")?.also { newEpisode ->
                serviceScope.launch(Dispatchers.Main) {
                    // savePodcastState defaults to currentEpisode, which still points to the old
                    // episode here because playEpisode has not run yet. A paused player is not
                    // saved at this step, since pause already saved it.
                    if (player.isPlaying) savePodcastState()

                    launch(Dispatchers.IO) {
                        // Stays at 0 when loading throws, so the episode then starts from the
                        // beginning.
                        var newPosition = 0L
                        try {
                            val savedPosition = loadSavedPosition(newEpisode, 0)
                            // a saved position that formats like the full duration means the episode was finished
                            val hasFinished = PodcastEpisode.formatDuration(applicationContext, savedPosition) ==
                                PodcastEpisode.formatDuration(applicationContext, newEpisode.duration)
                            // When the two formatted strings match, the episode starts again from
                            // 0 instead of resuming at its end.
                            if (!hasFinished) newPosition = savedPosition
                        } catch (e: Exception) {
                        }
                        launch(Dispatchers.Main) {
                            // Passing true makes playback start as soon as the episode is
                            // prepared.
                            playEpisode(newEpisode, true, newPosition)
                        }
                    }
                }
            }
        }
    }

    /**
     * Clients in the same process get the service instance and call its public methods and
     * LiveData directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): PodcastService {
            return this@PodcastService
        }
    }

    /**
     * A bind intent that carries an episode also starts that episode, just as a start intent does.
     */
    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        handleIntent(intent)
        return LocalBinder()
    }

    /**
     * Order matters here. The session must exist before the controller and the notification token
     * use it. The channel must exist before the notification manager posts to it. The lazy player
     * is first created at the setPlayer call below.
     */
    override fun onCreate() {
        super.onCreate()

        mediaSession = MediaSessionCompat(
            /* context= */ this,
            /* logTag= */ PodcastService::class.java.simpleName
        )

        // An inactive session is not routed media buttons or system controller commands.
        mediaSession.isActive = true

        mediaController = MediaControllerCompat(this, mediaSession)
        // The callbacks use postValue, so it does not matter which thread calls them.
        mediaController.registerCallback(object : MediaControllerCompat.Callback() {
            override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
                metadata?.let { it ->
                    validateMetadata(it)?.also {
                        this@PodcastService.metadata.postValue(it)
                    }
                }
            }

            override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
                state?.also {
                    playbackState.postValue(it)
                }
            }
        })

        createNotificationChannel()

        val customActionReceiver: PlayerNotificationManager.CustomActionReceiver =
            object : PlayerNotificationManager.CustomActionReceiver {
                override fun createCustomActions(
                    context: Context, instanceId: Int
                ): Map<String, NotificationCompat.Action> {
                    val actionMap = HashMap<String, NotificationCompat.Action>()

                    // FLAG_IMMUTABLE exists only from API 23. CANCEL_CURRENT replaces any earlier
                    // PendingIntent that has the same request code and action.
                    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
                    } else {
                        PendingIntent.FLAG_CANCEL_CURRENT
                    }

                    // Each action name serves both as the map key and as the broadcast Intent
                    // action. These names must match the ones in getCustomActions and
                    // onCustomAction, or a button is dropped or does nothing.
                    var action = "restart"
                    addAction(
                        actionMap,
                        context,
                        instanceId,
                        flags,
                        action,
                        R.drawable.exo_notification_previous
                    )

                    action = "rewind"
                    addAction(
                        actionMap,
                        context,
                        instanceId,
                        flags,
                        action,
                        R.drawable.exo_notification_rewind
                    )

                    action = "pause"
                    addAction(
                        actionMap,
                        context,
                        instanceId,
                        flags,
                        action,
                        R.drawable.exo_notification_pause
                    )

                    action = "play"
                    addAction(
                        actionMap,
                        context,
                        instanceId,
                        flags,
                        action,
                        R.drawable.exo_notification_play
                    )

                    action = "fastforward"
                    addAction(
                        actionMap,
                        context,
                        instanceId,
                        flags,
                        action,
                        R.drawable.exo_notification_fastforward
                    )

                    action = "stop"
                    addAction(
                        actionMap,
                        context,
                        instanceId,
                        flags,
                        action,
                        R.drawable.exo_notification_stop
                    )

                    return actionMap
                }

                // Routes a pressed button to the public control method of the same name. An
                // unknown name is ignored.
                override fun onCustomAction(
                    player: Player, action: String, intent: Intent
                ) {

                    when (action) {
                        "restart" -> restart()
                        "rewind" -> rewind()
                        "play" -> play()
                        "pause" -> pause()
                        "fastforward" -> fastForward()
                        "stop" -> stop()
                    }
                }

                // The list order sets the button order in the notification. Play or pause is
                // chosen by isPlaying each time the notification is rebuilt.
                override fun getCustomActions(player: Player): List<String> {

                    val list = mutableListOf<String>()

                    list.add("restart")
                    list.add("rewind")

                    if (this@PodcastService.player.isPlaying) {
                        list.add("pause")
                    } else {
                        list.add("play")
                    }

                    list.add("fastforward")
                    list.add("stop")

                    return list
                }
            }

        // The channel id matches createNotificationChannel. The listener below moves the service
        // in and out of the foreground.
        playerNotificationManager =
            PlayerNotificationManager.Builder(this, 46697, "dk.jp.android.features.mediaPlayer.podCast.NOW_PLAYING")
                .setMediaDescriptionAdapter(object : PlayerNotificationManager.MediaDescriptionAdapter {
                    // With no content intent, tapping the notification body opens nothing.
                    override fun createCurrentContentIntent(player: Player): PendingIntent? {
                        return null
                    }

                    // Prefers the session description, passed through ArticleIdUtils.decode, and
                    // falls back to the stored description.
                    override fun getCurrentContentText(player: Player) =
                        buildMetadata(player).getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION)?.let {
                            ArticleIdUtils.decode(it)
                        } ?: descriptionRef.get()

                    // Tries the title, then the display title, then the stored title, then an
                    // empty string. The empty string is the last fallback because the adapter must
                    // return a non-null title.
                    override fun getCurrentContentTitle(player: Player) =
                        buildMetadata(player).getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                            ?.let { ArticleIdUtils.decode(it) }
                            ?: buildMetadata(player).getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)
                                ?.let { ArticleIdUtils.decode(it) }
                            ?: titleRef.get() ?: ""

                    // The bitmap is returned synchronously and the callback is never used, so no
                    // art is loaded asynchronously.
                    override fun getCurrentLargeIcon(
                        player: Player, callback: PlayerNotificationManager.BitmapCallback
                    ): Bitmap? {
                        return buildMetadata(player).getBitmap(MediaMetadataCompat.METADATA_KEY_ART)
                            ?: buildMetadata(player).getBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON)
                            ?: artBitmapRef.get()
                    }
                })
                .setNotificationListener(object : PlayerNotificationManager.NotificationListener {
                    // An ongoing notification (playing or buffering) puts the service in the
                    // foreground. Otherwise the service leaves the foreground but keeps the
                    // notification, because false is passed.
                    override fun onNotificationPosted(
                        notificationId: Int, notification: Notification, ongoing: Boolean
                    ) {
                        if (ongoing) {
                            startForeground(notificationId, notification)
                        } else {
                            stopForeground(false)
                        }
                    }

                }).setCustomActionReceiver(customActionReceiver).build()
        // Previous, next, rewind, fast-forward and play/pause are turned off here, so those
        // controls come only from the custom actions.
        playerNotificationManager.setUseStopAction(true)
        playerNotificationManager.setUseNextAction(false)
        playerNotificationManager.setUsePreviousAction(false)
        playerNotificationManager.setUseRewindAction(false)
        playerNotificationManager.setUseFastForwardAction(false)
        playerNotificationManager.setUsePlayPauseActions(false)

        // The first access to player, which runs its lazy initializer.
        playerNotificationManager.setPlayer(player)
        playerNotificationManager.setMediaSessionToken(mediaSession.sessionToken)
        playerNotificationManager.setSmallIcon(R.drawable.ic_podcast_notification)

        // Shows the elapsed playback time in the notification.
        playerNotificationManager.setUseChronometer(true)

        // Public visibility shows the full notification on the lock screen.
        playerNotificationManager.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        // Maps session transport controls to player calls and publishes player state to the
        // session. That state then reaches the controller callback above.
        mediaSessionConnector = MediaSessionConnector(mediaSession)
        mediaSessionConnector.setPlayer(player)
        mediaSessionConnector.setPlaybackPreparer(object : MediaSessionConnector.PlaybackPreparer {
            override fun onPrepare(playWhenReady: Boolean) {
            }

            // Acts only on URLs under the episodes API prefix and ignores all others. The download
            // runs from serviceScope, so onDestroy cancels it.
            override fun onPrepareFromUri(
                uri: Uri,
                playWhenReady: Boolean,
                extras: Bundle?,
            ) {
                val url = uri.toString()
                if (url.startsWith("https://api.spreaker.com/v2/episodes/")) {
                    serviceScope.launch {
                        prepareFromUri(uri)
                    }
                }
            }

            override fun onPrepareFromSearch(
                query: String,
                playWhenReady: Boolean,
                extras: Bundle?,
            ) {
            }

            // Only prepare-from-URI and play-from-URI are advertised. The other prepare callbacks
            // are empty.
            override fun getSupportedPrepareActions(): Long {
                return (PlaybackStateCompat.ACTION_PREPARE_FROM_URI or PlaybackStateCompat.ACTION_PLAY_FROM_URI)
            }

            override fun onPrepareFromMediaId(
                mediaId: String,
                playWhenReady: Boolean,
                extras: Bundle?,
            ) {
            }

            // Returning false tells the connector that this preparer did not handle the command.
            override fun onCommand(
                player: Player,
                command: String,
                extras: Bundle?,
                cb: ResultReceiver?,
            ): Boolean {
                return false
            }
        }

        )
        // The connector calls this whenever it refreshes the session metadata, so the metadata
        // always reflects the current player state.
        mediaSessionConnector.setMediaMetadataProvider { player -> buildMetadata(player) }
        mediaSessionConnector.setQueueNavigator(
            object : TimelineQueueNavigator(mediaSessionConnector.mediaSession) {
                // windowIndex is not used. playEpisode clears all items before adding one, so the
                // queue holds a single item.
                override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
                    // Complete session metadata is used, with its strings decoded or parsed.
                    // Otherwise the description comes from the stored references, with empty
                    // strings for a null title or id.
                    return validateMetadata(buildMetadata(player = player))?.let { metadata ->
                            MediaDescriptionCompat.Builder()
                                .setIconBitmap(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART))
                                .withUri(
                                    metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI)
                                        ?.let { ArticleIdUtils.decode(it) }
                                        ?: metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI)
                                            ?.let { ArticleIdUtils.decode(it) }
                                )
                                .setTitle(
                                    metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                                        ?.let { ArticleIdUtils.decode(it) }
                                        ?: metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)
                                )
                                .setDescription(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION))
                                .setMediaId(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                                .setMediaUri(
                                    metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
                                        ?.let { ArticleIdUtils.toUri(it) }
                                )
                                .setExtras(null)
                                .build()
                        } ?: MediaDescriptionCompat.Builder()
                            .setIconBitmap(artBitmapRef.get())
                            .withUri(artUriRef.get()?.toString())
                            .setTitle(titleRef.get() ?: "")
                            .setDescription(descriptionRef.get())
                            .setMediaId(episodeIdRef.get() ?: "")
                            .setMediaUri(mediaUriRef.get())
                            .setExtras(null)
                            .build()
                }

                // sets the icon URI when the string parses to a URI, else leaves the builder unchanged
                private fun MediaDescriptionCompat.Builder.withUri(uri: String?): MediaDescriptionCompat.Builder =
                    uri?.let { ArticleIdUtils.toUri(it) }?.let { setIconUri(it) } ?: this
            }
        )
    }

    /**
     * The Intent is limited to this app's package. Each action uses the same request code, so only
     * the action string keeps the PendingIntents apart. Two equal action names would replace each
     * other.
     */
    private fun addAction(
        actionMap: HashMap<String, NotificationCompat.Action>,
        context: Context,
        instanceId: Int,
        flags: Int,
        action: String,
        @DrawableRes icon: Int
    ) {
        val intent: Intent = Intent(action).setPackage(context.packageName)
        val pendingIntent = PendingIntent.getBroadcast(context, instanceId, intent, flags)
        actionMap.put(action, NotificationCompat.Action(icon, action, pendingIntent))
    }

    /**
     * Returns quietly on an unparsable URL, a failed download or a failed conversion. The download
     * runs on IO in the application scope, and the result is awaited. The episode then takes the
     * same handleIntent path as a start intent.
     */
    private suspend fun prepareFromUri(uri: Uri) {
        val downloadUrl = uri.toString().toHttpUrlOrNull() ?: return
        (Helpers.applicationScope(JpApplication.getInstance()).async(Dispatchers.IO) { downloadEpisode(downloadUrl) }.await()?.toPodcastEpisode(
            this
        )?.let { PodcastService.newIntent(this, it) }?.also {
            handleIntent(it)
        })
    }

    /**
     * execute blocks the calling thread, and the caller runs it on IO. The result is null on a
     * network error, an empty body or unparsable JSON, and each error records the URL as a
     * Crashlytics key. The finally block closes the response on every path.
     */
    private suspend fun downloadEpisode(downloadUrl: HttpUrl): EpisodeResponse? {
        val crashlytics = Firebase.crashlytics
        var response: Response? = null

        return try {
            val request = Request.Builder().url(downloadUrl).build()

            response = ApiClient.okHttpClient.newCall(request).execute()

            response.body?.string()?.let { json ->
                try {
                    // Lenient mode lets Gson accept JSON that strict parsing would reject.
                    val gson = GsonBuilder().setLenient().create()
                    val episodeType = object : TypeToken<EpisodeResponse>() {}
                    gson.fromJson<EpisodeResponse>(json, episodeType.type)

                } catch (e: Exception) {
                    crashlytics.setCustomKey("url", downloadUrl.toString())
                    JPLog.d(crashlytics, "downloadClassAsync()", e, "")
                    null
                }
            }

        } catch (e: Exception) {
            crashlytics.setCustomKey("url", downloadUrl.toString())
            JPLog.d(crashlytics, "downloadClassAsync", e, "")
            null
        } finally {
            response?.closeQuietly()
        }
    }

    /**
     * The isInitialized checks avoid an exception when onCreate did not finish assigning these
     * fields.
     */
    override fun onDestroy() {
        // Saved in the application scope, which the cancel of serviceScope below does not stop.
        savePodcastState(scope = Helpers.applicationScope(JpApplication.getInstance()))
        if (::mediaSession.isInitialized) mediaSession.release()
        if (::mediaSessionConnector.isInitialized) mediaSessionConnector.setPlayer(null)
        if (::playerNotificationManager.isInitialized) playerNotificationManager.setPlayer(null)
        // Main.immediate runs the release at once when already on the main thread, before
        // serviceJob.cancel below could cancel a dispatched coroutine.
        serviceScope.launch(Dispatchers.Main.immediate) {
            player.release()
        }
        serviceJob.cancel()

        super.onDestroy()
    }

    /**
     * Returns the base class's restart mode, so the start behavior is defined there.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        //Handle the incoming intent.
        handleIntent(intent)

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * The episode is bound when the call is made, and the position is read later on the main
     * thread. A position at or past the duration is stored as 0, so a finished episode starts
     * again. For example, with a duration of 600_000, a position of 600_000 is stored as 0 and
     * 300_000 is stored as 300_000. A null episode stores nothing.
     */
    private fun savePodcastState(episode: PodcastEpisode? = currentEpisode, scope: CoroutineScope = serviceScope) {
        scope.launch(Dispatchers.Main) {
            val positionEntity = episode?.let { episode ->
                withContext(Dispatchers.Main) {
                    val pos = if (episode.duration <= player.currentPosition) {
                        0L
                    } else {
                        player.currentPosition
                    }
                    PlaybackPositionEntity(
                        episode.id,
                        episode.title,
                        episode.description,
                        episode.albumId,
                        episode.mediaUrl,
                        episode.artUrl,
                        episode.duration,
                        pos
                    )
                }
            } ?: return@launch

            // The upsert runs on IO as a child of the given scope. A failure is only logged, and
            // the player is not affected.
            launch(Dispatchers.IO) {
                try {
                    episodeDao?.upsert(positionEntity)
                } catch (e: Exception) {
                    JPLog.d(Firebase.crashlytics, Helpers.tag(this@PodcastService), e)
                }
            }
        }
    }

    /**
     * An errored player is prepared again so that it can recover. When playing, the notification
     * manager is attached again, because stop detaches it. playWhenReady false means pause.
     */
    private fun playEvenAfterError(player: ExoPlayer, playWhenReady: Boolean = true) {
        serviceScope.launch(Dispatchers.Main) {
            if (player.playerError != null) {
                player.prepare()
            }

            if (playWhenReady) {
                playerNotificationManager.setPlayer(this@PodcastService.player)
            }
            player.playWhenReady = playWhenReady
        }
    }

    /**
     * The seek happens first. Two tracking events then record both ends of the jump, but only when
     * an episode is current.
     */
    private fun seekAndLog(from: Long, to: Long) {
        player.seekTo(to)

        currentEpisode?.let { episode ->
            jpTracking.trackEpisodeAction(episode, stopReason = PlaybackStopReason.SkippedFrom, position = from)
            jpTracking.trackEpisodeAction(episode, stopReason = PlaybackStopReason.SkippedTo, position = to)
        }
    }

    /**
     * Saves first, then pauses. The tracking coroutine reads contentPosition on the main thread
     * but reports the stored row's position when one exists, and the current position otherwise.
     */
    fun pause() {
        savePodcastState()
        playEvenAfterError(player, false)
        currentEpisode?.let { episode ->
            serviceScope.launch(Dispatchers.IO) {
                val currentPosition = withContext(Dispatchers.Main) {
                    player.contentPosition
                }
                jpTracking.trackEpisodeAction(
                    episode,
                    position = loadSavedPosition(episode, default = currentPosition),
                    stopReason = PlaybackStopReason.StoppedManual
                )
            }
        }
    }

    /**
     * An unparsable media URL returns before any state changes. A position in [0, duration) seeks
     * first, and resetPosition false keeps that seek. For example, a position of 0 with a duration
     * of 1_800_000 resumes and reports Started. A position equal to the duration sets the item
     * with a reset, and no Started event is sent here.
     */
    fun playEpisode(podcastEpisode: PodcastEpisode, preparedPlay: Boolean, position: Long) {
        val uri = ArticleIdUtils.toUri(podcastEpisode.mediaUrl) ?: return
        player.stop()
        player.clearMediaItems()

        isStopped.value = false

        currentEpisode = podcastEpisode
        val mediaItem = MediaItem.fromUri(uri)

        val shouldResume = position >= 0 && position < podcastEpisode.duration
        if (shouldResume) {
            player.seekTo(position)
            jpTracking.trackEpisodeAction(podcastEpisode, PlaybackStopReason.Started, position = position)
        }


        player.setMediaItem(mediaItem, shouldResume.not())
        player.prepare()
        val title = podcastEpisode.title
        // These references feed the notification and queue fallbacks while the session metadata is
        // incomplete.
        titleRef.set(title)
        val description = podcastEpisode.description
        descriptionRef.set(description)
        val episodeId = podcastEpisode.id.toString()
        episodeIdRef.set(episodeId)
        val mediaUrl = podcastEpisode.mediaUrl
        mediaUriRef.set(ArticleIdUtils.toUri(mediaUrl))
        val albumId = podcastEpisode.albumId.toString()
        albumRef.set(albumId)
        val artUrl = podcastEpisode.artUrl
        artUriRef.set(ArticleIdUtils.toUri(artUrl))
        val bitmap = podcastEpisode.bitmap
        artBitmapRef.set(bitmap)
        val duration = podcastEpisode.duration
        durationRef.set(duration)

        // Both title keys and both art URI keys are filled, so the either-or checks in
        // validateMetadata pass for this metadata.
        val mediaMetadataBuilder = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, podcastEpisode.title)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, description)
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, episodeId)
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, mediaUrl)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumId)
            .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, artUrl)
            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, podcastEpisode.artUrl)
            .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)

        metadata.postValue(mediaMetadataBuilder.build())

        // preparedPlay decides whether the prepared item starts playing or stays paused.
        playEvenAfterError(player, preparedPlay)
    }

    /**
     * Records an app-close event with the stored or current position, then stops and clears the
     * player and removes the notification. No position is saved in this path.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        currentEpisode?.let { episode ->
            serviceScope.launch(Dispatchers.IO) {
                val currentPosition = withContext(Dispatchers.Main) {
                    player.contentPosition
                }

                jpTracking.trackEpisodeAction(
                    episode,
                    position = loadSavedPosition(episode, default = currentPosition),
                    stopReason = PlaybackStopReason.StoppedAppClose
                )
            }
        }

        serviceScope.launch(Dispatchers.Main) {
            player.stop()
            player.clearMediaItems()
        }
        stopForeground(true)
        super.onTaskRemoved(rootIntent)
    }

    /**
     * pause saves the position and tracks the stop. Detaching the notification manager and
     * stopSelf then end the foreground state and the started state.
     */
    fun stop() {
        pause()
        isStopped.postValue(true)
        playerNotificationManager.setPlayer(null)
        stopForeground(true)
        stopSelf()
    }

    /**
     * Does nothing when the item is not seekable. Otherwise it jumps to 0 and logs the jump from
     * the current position.
     */
    fun restart() {
        if (player.isCurrentMediaItemSeekable) {
            player.currentPosition.also {
                seekAndLog(it, 0)
            }
        }
    }

    /**
     * Resumes playback and re-prepares first when the player is in an error state.
     */
    fun play() {
        playEvenAfterError(player)
    }

    /**
     * Uses the same resource step as fastForward, floored at 0. For example, at 10_000 with a
     * 15_000 step, the target is 0.
     */
    fun rewind() {
        val ms: Long = resources.getInteger(R.integer.podcast_notification_increment_ms).toLong()
        if (player.isCurrentMediaItemSeekable && ms > 0) {
            player.currentPosition.let {
                seekAndLog(it, (it - ms).coerceAtLeast(0))
            }
        }
    }
}
