/*
 * The Room database type that app code refers to; getDatabase forwards to the access helper, which
 * throws when opening fails.
 */
package app.database

import android.content.Context
import androidx.room.RoomDatabase

/** The app's Room database as the application sees it; JPRoomDatabase is the one implementation. */
abstract class AppDatabase : RoomDatabase() {
    companion object {
        fun getDatabase(context: Context): AppDatabase = app.databaseaccess.getDatabase(context)
    }
}
