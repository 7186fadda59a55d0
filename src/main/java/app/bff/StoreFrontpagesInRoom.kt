/*
 * Serializes each frontpage to JSON with the shared Gson, wraps it in a FrontpageEntity under its
 * id, and inserts all of them in one call. Example: {a to a page, b to null} stores only a.
 */
package app.bff

import app.entity.FrontpageEntity
import app.model.Frontpage
import app.helpers.nullIfEmpty
import dk.jp.common.JPLog

/** Serializes the frontpages and stores them in the database; null when nothing was stored */
internal fun Map<String, Frontpage?>.storeInRoom(): Unit? {
    // Null frontpages and ones that cannot be serialized are skipped, while the rest are still
    // stored.
    return mapNotNull { (id, it) ->
        try {
            // A null frontpage gives null JSON, so mapNotNull drops it.
            val json =
                if (it == null) {
                    null
                } else try {
                    // The declared Frontpage type is tried first.
                    val type = FrontpageTypeToken().type
                    BffService.getGson().toJson(it, type)
                } catch (e: Exception) {
                    // The declared-type serialization failed, so this retries with the runtime
                    // type.
                    try {
                        JPLog.e(BffService.crashlytics, BffService.getTag(), e)
                        // Try again with the inferred type
                        BffService.getGson().toJson(it)
                    } catch (e: Exception) {
                        JPLog.d(BffService.crashlytics, BffService.getTag(), e, "")
                        null
                    }
                }

            json?.let { FrontpageEntity(id = id, json = it) }
        } catch (e: Exception) {
            JPLog.d(BffService.crashlytics, BffService.getTag(), e, "")
            null
        }
    }.nullIfEmpty()?.toTypedArray()?.let { entities ->
        val database = BffService.getDatabase() ?: return null
        try {
            // All entities go in one insert call.
            database.frontpageDao().insert(*entities)
        } catch (e: Exception) {
            JPLog.e(BffService.crashlytics, BffService.getTag(), e)
        }
        // Insert failures are logged but still return Unit; null means nothing to store or no
        // database.
        Unit
    }
}
