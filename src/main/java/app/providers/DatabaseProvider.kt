/*
 * A single property through which callers obtain the AppDatabase.
 */
package app.providers

import app.database.AppDatabase

/** Something that hands out the app's Room database. */
interface DatabaseProvider {
    val database: AppDatabase
}
