// Stand-in for Firebase Remote Config: fetches values from a source a run sets (setSource, or a JSON object file named by
// the system property firebase.remoteconfig.file) and activates them; the fetch fails while no source is set.
package com.google.firebase.remoteconfig

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseNetworkException
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File

class FirebaseRemoteConfig private constructor() {
    @Volatile private var active: Map<String, String> = emptyMap()

    /** Fetches the source's values and activates them; true when that changed the active values. */
    fun fetchAndActivate(): Task<Boolean> {
        // Every call reads the source again with no minimum fetch interval, whereas the real
        // client throttles fetches and may serve cached values.
        val fetched = try {
            fetch() ?: return Tasks.forException(FirebaseNetworkException("remote config source not set"))
        } catch (e: Exception) {
            return Tasks.forException(e)
        }
        val changed = fetched != active
        active = fetched
        Log.d(TAG, "activated ${fetched.size} values, changed: $changed")
        return Tasks.forResult(changed)
    }

    fun getKeysByPrefix(prefix: String): Set<String> = active.keys.filterTo(LinkedHashSet()) { it.startsWith(prefix) }

    fun getValue(key: String): FirebaseRemoteConfigValue = FirebaseRemoteConfigValue(active[key])

    fun getString(key: String): String = getValue(key).asString()

    fun getBoolean(key: String): Boolean = getValue(key).asBoolean()

    private fun fetch(): Map<String, String>? {
        source?.let { return LinkedHashMap(it) }
        val file = System.getProperty(SOURCE_PROPERTY)?.let(::File) ?: return null
        if (!file.isFile) return null
        return JsonParser.parseString(file.readText()).asJsonObject.entrySet()
            .associateTo(LinkedHashMap()) { (key, value) -> key to value.text() }
    }

    private fun JsonElement.text(): String = if (isJsonPrimitive) asString else toString()

    companion object {
        private const val TAG = "FirebaseRemoteConfig"
        const val SOURCE_PROPERTY = "firebase.remoteconfig.file"
        private val shared by lazy { FirebaseRemoteConfig() }

        @Volatile private var source: Map<String, String>? = null

        /** Sets the values the next fetch returns; null falls back to the file property, or no source. */
        @JvmStatic fun setSource(values: Map<String, String>?) {
            source = values
        }

        @JvmStatic fun getInstance(): FirebaseRemoteConfig = shared
    }
}

/** One value as remote config hands it out; a key without a value reads as "" / false / 0. */
class FirebaseRemoteConfigValue(private val value: String?) {
    fun asString(): String = value.orEmpty()

    /**
     * Here any text not in this set reads as false, while the real value throws
     * IllegalArgumentException for text that is neither a true nor a false form; asLong likewise
     * gives 0 where the real one throws.
     */
    fun asBoolean(): Boolean = value?.trim()?.lowercase() in setOf("1", "true", "t", "yes", "y", "on")

    fun asLong(): Long = value?.trim()?.toLongOrNull() ?: 0L
}
