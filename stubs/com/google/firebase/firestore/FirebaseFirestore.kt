// Stand-in for Cloud Firestore: documents come from a folder a run sets (setSource, or the system property
// firebase.firestore.dir), one subfolder per collection and one JSON file per document; a SERVER read fails while that
// folder is unset or missing, a CACHE read returns what the last server read of the collection returned.
package com.google.firebase.firestore

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseNetworkException
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class FirebaseFirestore private constructor() {
    /**
     * Only stored, never applied or checked; Firestore throws if its settings are changed after it
     * has started, and this stub never does.
     */
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()
    /**
     * Lives in memory only and is filled by whole-collection server reads; Firestore's default
     * cache persists on disk between runs.
     */
    private val cache = ConcurrentHashMap<String, List<QueryDocumentSnapshot>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    internal fun read(collection: String, source: Source): Task<QuerySnapshot> {
        if (source == Source.CACHE) return Tasks.forResult(fromCache(collection))
        return try {
            val documents = readServer(collection)
            cache[collection] = documents
            Tasks.forResult(QuerySnapshot(documents, SnapshotMetadata(isFromCache = false)))
        } catch (e: Exception) {
            Log.w(TAG, "server read of $collection failed: $e")
            if (source == Source.SERVER) Tasks.forException(e) else Tasks.forResult(fromCache(collection))
        }
    }

    private fun fromCache(collection: String) =
        QuerySnapshot(cache[collection].orEmpty(), SnapshotMetadata(isFromCache = true))

    private fun readServer(collection: String): List<QueryDocumentSnapshot> {
        val root = sourceDir ?: System.getProperty(SOURCE_PROPERTY)?.let(::File)
        if (root == null || !root.isDirectory) throw FirebaseNetworkException("Firestore server unreachable")
        val files = File(root, collection).listFiles { file -> file.isFile && file.name.endsWith(".json") }.orEmpty()
        return files.sortedBy { it.name }.map { file ->
            QueryDocumentSnapshot(file.name.removeSuffix(".json"), JsonParser.parseString(file.readText()).asJsonObject)
        }
    }

    companion object {
        private const val TAG = "FirebaseFirestore"
        const val SOURCE_PROPERTY = "firebase.firestore.dir"
        private val shared by lazy { FirebaseFirestore() }

        @Volatile private var sourceDir: File? = null

        /** Sets the folder server reads come from; null falls back to the system property, or no server. */
        @JvmStatic fun setSource(dir: File?) {
            sourceDir = dir
        }

        @JvmStatic fun getInstance(): FirebaseFirestore = shared
    }
}

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    @JvmOverloads
    fun get(source: Source = Source.DEFAULT): Task<QuerySnapshot> = firestore.read(path, source)
}
