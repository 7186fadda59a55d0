package app.databaseaccess

import android.content.Context
import app.database.AppDatabase
import dk.jp.android.features.roomStorage.JPRoomDatabase

/** The shared Room database; throws when it cannot be opened. */
fun getDatabase(context: Context): AppDatabase =
    JPRoomDatabase.getDatabase(context) ?: throw IllegalStateException("The Room database could not be opened")
