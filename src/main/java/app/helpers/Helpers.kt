/*
 * Holds the one process-wide coroutine scope behind Application.applicationScope, plus a
 * class-name tag helper.
 */
package app.helpers

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Small shared helpers in the object form some callers use. */
object Helpers {
    /**
     * SupervisorJob keeps one failing child from cancelling the rest, and the work runs on
     * Dispatchers.Default.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun tag(any: Any): String = any.javaClass.simpleName

    /** One scope for work that should outlive any screen or service; it lives as long as the process. */
    @Suppress("UNUSED_PARAMETER")
    fun applicationScope(application: Application): CoroutineScope = appScope
}
