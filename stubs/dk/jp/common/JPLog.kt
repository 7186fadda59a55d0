// Stand-in for the maker's logging library dk.jp.common.JPLog: logs through android.util.Log, and the exception forms
// also record into the Crashlytics stand-in they are given.
package dk.jp.common

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

object JPLog {
    private const val DEFAULT_TAG = "JPLog"

    private fun tagOf(tag: String?) = tag ?: DEFAULT_TAG

    @JvmStatic fun log(tag: String?, message: String?) { Log.i(tagOf(tag), message.orEmpty()) }

    @JvmStatic fun info(tag: String?, message: String?) { Log.i(tagOf(tag), message.orEmpty()) }

    @JvmStatic fun debug(tag: String?, message: String?) { Log.d(tagOf(tag), message.orEmpty()) }

    @JvmStatic fun d(tag: String?, message: String?) { Log.d(tagOf(tag), message.orEmpty()) }

    @JvmStatic fun f(tag: String?, message: String?) { Log.w(tagOf(tag), message.orEmpty()) }

    @JvmStatic fun warning(tag: String?, message: String?) { Log.w(tagOf(tag), message.orEmpty()) }

    @JvmStatic fun e(tag: String?, message: String?) { Log.e(tagOf(tag), message.orEmpty()) }

    @JvmStatic fun error(tag: String?, message: String?) { Log.e(tagOf(tag), message.orEmpty()) }

    @JvmStatic fun logError(tag: String?, message: String?) { Log.e(tagOf(tag), message.orEmpty()) }

    @JvmStatic @JvmOverloads
    fun d(crashlytics: FirebaseCrashlytics, tag: String?, throwable: Throwable, message: String? = "") =
        record(Log.DEBUG, crashlytics, tag, throwable, message)

    @JvmStatic
    fun e(crashlytics: FirebaseCrashlytics, tag: String?, throwable: Throwable) =
        record(Log.ERROR, crashlytics, tag, throwable, "")

    @JvmStatic
    fun error(crashlytics: FirebaseCrashlytics, tag: String?, throwable: Throwable, message: String?) =
        record(Log.ERROR, crashlytics, tag, throwable, message)

    @JvmStatic @JvmOverloads
    fun logException(crashlytics: FirebaseCrashlytics, tag: String?, throwable: Throwable, message: String? = "") =
        record(Log.ERROR, crashlytics, tag, throwable, message)

    @JvmStatic
    fun reportException(crashlytics: FirebaseCrashlytics, tag: String?, throwable: Throwable, message: String?) =
        record(Log.ERROR, crashlytics, tag, throwable, message)

    /** Logs the message with the throwable at the given priority and hands both to Crashlytics. */
    private fun record(priority: Int, crashlytics: FirebaseCrashlytics, tag: String?, throwable: Throwable, message: String?) {
        val text = if (message.isNullOrEmpty()) throwable.toString() else "$message $throwable"
        Log.println(priority, tagOf(tag), text + "\n" + Log.getStackTraceString(throwable))
        crashlytics.log("${tagOf(tag)}: $text")
        crashlytics.recordException(throwable)
    }
}
