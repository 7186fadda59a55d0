/*
 * Android application that stores itself in its companion when onCreate runs, so static accessors
 * can reach the live instance, calling-app info and consent state. onCreate opens the private
 * "application" preferences file, loads or creates a persistent application id, registers
 * Firestore lifecycle callbacks if the repository was injected, and sets up the big-image viewer.
 * GDPR consent is cached in memory and mirrored as JSON under one preferences key: setConsent
 * writes both, and getConsent loads it lazily. Memory-pressure callbacks are passed on to Glide.
 */
package dk.jp.android.app

import android.content.Context
import android.content.SharedPreferences
import android.net.TrafficStats
import android.os.Build
import androidx.preference.PreferenceManager
import app.api.ApiClient
import app.appinfo.BaseApplication
import app.appinfo.CallingAppInfo
import app.appinfo.getCallingAppInfo
import app.consent.GdprConsent
import app.database.AppDatabase
import app.databaseaccess.getDatabase
import app.helpers.FirestoreLifecycleCallbacks
import app.helpers.isValid
import app.helpers.logTag
import app.helpers.wrapContext
import app.providers.DatabaseProvider
import app.repository.Repository
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import dagger.hilt.android.HiltAndroidApp
import dk.jp.common.JPLog
import dk.jp.jpauthmanager.models.DeviceInformation
import java.lang.reflect.Type
import java.util.UUID
import javax.inject.Inject
import com.google.gson.reflect.TypeToken

@HiltAndroidApp(BaseApplication::class)
class JpApplication: Hilt_JpApplication(), DatabaseProvider {
    companion object {

        /**
         * Assigned only in onCreate; until then, each getOrCreateInstance call builds a fresh
         * object.
         */
        private lateinit var mInstance: JpApplication
        private lateinit var mCallingAppInformation: CallingAppInfo

        val callingAppInformation: CallingAppInfo
            get() {
                // Computed on first read and then cached for the process, even if that read
                // happened before onCreate.
                if (!this::mCallingAppInformation.isInitialized) {
                    this.mCallingAppInformation = getCallingAppInfo(getOrCreateInstance())}
                return this.mCallingAppInformation
            }

        /**
         * Example: version 5.2 and build 310 give "5.2 (310)".
         */
        val callingAppDescription: String
            get() {
                val info = callingAppInformation
                return "${info.appVersion} (${info.appBuildNumber})"
            }

        /**
         * True for any stored consent, whether or not isValid would accept it.
         */
        val hasConsent: Boolean
            get() {
                return getOrCreateInstance().getConsent() != null
            }

        // Returns the running instance, or a new, unregistered one if none has been created yet.
        fun getOrCreateInstance(): JpApplication {

            if (!this::mInstance.isInitialized)
                return JpApplication()

            return mInstance
        }

        val instance: JpApplication
            get() = getOrCreateInstance()

        /**
         * The JvmName keeps this function from clashing on the JVM with getInstance, the getter of
         * the instance property.
         */
        @JvmName("instanceOrNew") fun getInstance() = getOrCreateInstance()

        /**
         * Shared Gson instance; setConsent and getConsent build their own instead.
         */
        val gson = Gson()

        /**
         * Yields an empty string when appVersion is null.
         */
        val version: String
            get() = callingAppInformation.appVersion.orEmpty()

        fun getVersionName() = version

        val callingAppInfo: CallingAppInfo
            get() = callingAppInformation

        /**
         * Renamed for the JVM because getCallingAppInformation is already the getter of
         * callingAppInformation.
         */
        @JvmName("callingAppInformationNow") fun getCallingAppInformation() = callingAppInformation
    }

    /**
     * Injected by Hilt during super.onCreate; reading firestoreRepository before that throws.
     */
    @Inject lateinit var firestoreRepo: Repository
    /**
     * Set in onCreate, so id and consent methods must run after it.
     */
    private lateinit var sharedPreferences: SharedPreferences

    private final val gdprConsentKey = "CURRENT_GDPR_CONSENT_KEY"
    private final val applicationIdKey = "APPLICATION_ID_KEY"

    /**
     * Filled by initApplicationId and kept stable across launches through preferences.
     */
    lateinit var applicationID: String

    /**
     * In-memory consent cache; null means none was loaded or none was stored.
     */
    private var consent : GdprConsent? = null

    /**
     * Looked up through AppDatabase.getDatabase on every access.
     */
    override val database: AppDatabase
        get() {
            return AppDatabase.getDatabase(applicationContext)
        }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base?.let { wrapContext(it) })
    }

    /**
     * buildType is fixed to "release", so friendlyName is just maker and model, e.g. maker "Acme"
     * and model "X1" give "Acme X1".
     */
    override val deviceInformation: DeviceInformation
        get() {
            val buildType = "release"
            val deviceName = Build.MANUFACTURER + " " + Build.MODEL
            val friendlyName = if (buildType != "release") "$deviceName ($buildType)" else deviceName
            return DeviceInformation(applicationID, friendlyName)
        }

    /**
     * Returns applicationID when a valid consent is present, otherwise a placeholder id of nines.
     */
    val effectiveApplicationId: String
        get() {
            // Reads only the cached field, so a consent that is stored but not yet loaded by
            // getConsent still yields the placeholder.
            if (!this::applicationID.isInitialized || consent == null || !consent!!.isValid())
                return "99999999-9999-9999-9999-999999999999"

            return applicationID
        }

    /**
     * Default preferences file, separate from the private "application" file that holds the id and
     * consent.
     */
    val preferences: SharedPreferences
        get() {
            return PreferenceManager.getDefaultSharedPreferences(applicationContext)
        }

    val firestoreRepository: Repository
        get() {
            return firestoreRepo
        }

    /**
     * The analytics property is set before super.onCreate, which runs Hilt injection.
     */
    override fun onCreate() {
        Firebase.analytics.setUserProperty("app_language", "da")

        super.onCreate()

        // Must come before initApplicationId and any consent access, since both read this field.
        sharedPreferences = applicationContext.getSharedPreferences("application", Context.MODE_PRIVATE)
        // From here on, the companion accessors return this instance instead of new ones.
        mInstance = this

        initApplicationId()

        // Callbacks are registered only when injection actually supplied the repository.
        if (::firestoreRepo.isInitialized) {
            registerActivityLifecycleCallbacks(
                FirestoreLifecycleCallbacks(firestoreRepository)
            )
        }

        // Big images load through Glide using a long-running OkHttp client.
        val imageLoader = com.github.piasy.biv.loader.glide.GlideImageLoader.with(applicationContext, ApiClient.newLongRunningOkHttpClient())
        com.github.piasy.biv.BigImageViewer.initialize(imageLoader)

        //label network usage for monitoring
        TrafficStats.setThreadStatsTag(10000);
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Drops Glide's in-memory caches when the system reports low memory.
        com.bumptech.glide.Glide.get(this@JpApplication).clearMemory()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Passes the trim level through so Glide can shrink its caches to match.
        com.bumptech.glide.Glide.get(this@JpApplication)
                .trimMemory(level)
    }

    /**
     * On first launch no id is stored, so a random UUID is made, saved asynchronously and used at
     * once.
     */
    private fun initApplicationId() {
        applicationID = sharedPreferences.getString(applicationIdKey, null)
            ?: run {
                val value = UUID.randomUUID().toString()
                sharedPreferences.edit().putString(applicationIdKey, value).apply()
                value
            }
    }

    /**
     * Updates the memory cache before serializing, so the new consent takes effect even if the
     * write fails.
     */
    fun setConsent(value: GdprConsent?) {

        consent = value

        val gson = Gson()
        val tag = logTag
        val crashlytics = Firebase.crashlytics

        val json = value?.let {
            try {
                // try get the type by reflection
                val jsonType: Type = object : TypeToken<GdprConsent>() {}.type
                // If serializing with the explicit TypeToken type throws, the error is logged and
                // serialization is retried without it.
                gson.toJson(value, jsonType)
            }
            catch(e: Exception) {
                try{
                    JPLog.e(crashlytics, tag, e)
                    // or get the json string
                    gson.toJson(value)
                }catch (e: Exception){
                    // If both attempts fail, json becomes null and the stored key is removed
                    // below.
                    JPLog.d(crashlytics, tag,e , "")
                    null
                }

            }
        }

        // A null consent or a failed serialization removes the key; otherwise the JSON overwrites
        // it. The write is asynchronous.
        sharedPreferences.edit()
            .apply { if (json == null) remove(gdprConsentKey) else putString(gdprConsentKey, json) }
            .apply()
    }

    fun getConsent(): GdprConsent? {
        // The cache is used first; otherwise the stored JSON is parsed once and cached.
        return consent ?: run {
            val json= sharedPreferences.getString(gdprConsentKey, null)
            if (json != null){
                val gson = Gson()
                val tag = logTag
                val crashlytics = Firebase.crashlytics

                consent = try {
                    // try get the type by reflection
                    val jsonType:Type = object: TypeToken<GdprConsent>() {}.type
                    gson.fromJson<GdprConsent>(json, jsonType)
                }
                catch(e: Exception) {
                    // A parse failure leaves consent null, so the next call reads and parses
                    // again.
                    JPLog.d(crashlytics, tag,e , "")
                    null
                }
            }
            consent
        }
    }
}
