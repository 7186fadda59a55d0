/*
 * Fetches remote config, then turns every value whose key starts with the one-time message prefix
 * into a dialog. Dialogs are parsed from JSON and kept only when the current time is inside their
 * date window and their uuid has not been dismissed. The rest are sorted by descending priority
 * and shown one at a time. A single iterator is passed through showNextDialog, the dismiss
 * listener and resumeDialogs, so each dismissal records the uuid in DialogStore and then opens the
 * next dialog. A companion flag keeps a second fetch from starting while one is pending.
 */
package app.remoteconfig

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import config.SourcePointConfig
import app.helpers.lifecycleScopeOrNull
import app.models.OneTimeDialog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.get
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import dk.jp.android.app.JpApplication
import dk.jp.android.features.articleList.ArticleListActivity
import dk.jp.common.JPLog
import dk.watchmedier.itwatch.R
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.Date
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class OneTimeDialogService(
    val remoteConfig: FirebaseRemoteConfig
) {
    private val crashlytics: FirebaseCrashlytics = Firebase.crashlytics
    private val dialogStore = DialogStore()

    /**
     * An exhausted iterator ends the chain here.
     */
    private fun resumeDialogs(dialogQueue: Iterator<OneTimeDialog>, activityReference: WeakReference<AppCompatActivity>) {
        if (dialogQueue.hasNext()) {
            showNextDialog(dialogQueue, activityReference)
        }
    }

    private fun onDialogDismissed(
        dialog: OneTimeDialog,
        dialogQueue: Iterator<OneTimeDialog>,
        activityReference: WeakReference<AppCompatActivity>,
        dialogInterface: DialogInterface
    ) {
        // The uuid is recorded before advancing, so this dialog stays filtered out on later runs
        // even if the next one is never shown.
        dialogStore.markDialogDismissed(dialog.uuid)

        resumeDialogs(dialogQueue, activityReference)
    }

    private fun showNextDialog(dialogQueue: Iterator<OneTimeDialog>, activityReference: WeakReference<AppCompatActivity>) {
        // The dialog is taken before the activity check. When the activity is gone or not resumed,
        // this dialog is skipped without being marked and no listener continues the chain. It can
        // still appear on a later call.
        val dialog = dialogQueue.next()

        // Any activity other than ArticleListActivity yields a null flag, so nothing is shown.
        val activity = activityReference.get() as? ArticleListActivity
        val resumedFlag = activity?.resumedFlag

        if (activity != null && resumedFlag != null && resumedFlag.get()) {
            activityReference.get()?.let {
                // The dialog cannot be cancelled, so the okay button, whose null listener just
                // dismisses it, is the way to reach the dismiss listener.
                AlertDialog.Builder(it)
                    .setTitle(dialog.title)
                    .setMessage(dialog.body)
                    .setPositiveButton(
                        JpApplication.getInstance().applicationContext.getString(R.string.okay_button),
                        null
                    )
                    .setCancelable(false)
                    .setOnDismissListener { onDialogDismissed(dialog, dialogQueue, activityReference, it) }
                    .create()
                    .show()
            }
        }
    }

    fun showOneTimeDialogs(
        parentReference: WeakReference<AppCompatActivity>
    ) {
        // The start and end fields are parsed to minute precision, with no seconds or zone in the
        // pattern.
        val gson = GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm")
            .create()

        // Only failures thrown in the coroutine body reach this logger. The task listeners below
        // run later as separate callbacks.
        val coroutineExceptionHandlerLogger = object: AbstractCoroutineContextElement(CoroutineExceptionHandler),
             CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                JPLog.logException(crashlytics, OneTimeDialogTag.TAG, exception, "fetch failed: ")
            }
        }

        // Nothing is launched when the activity has been collected or lifecycleScopeOrNull returns
        // null.
        parentReference.get()?.lifecycleScopeOrNull()?.launch(Dispatchers.Main + coroutineExceptionHandlerLogger) {
            // The check and the set both run on the main dispatcher, so a second call that arrives
            // before a listener clears the flag does nothing.
            if (!fetchInProgress) {
                fetchInProgress = true
                remoteConfig.fetchAndActivate()
                    .addOnSuccessListener { isSuccessful ->
                        // Read on every successful fetch: the flag is false when another caller (the status
                        // and update repositories) activated the same values first.
                        run {
                            // The privacy policy key also carries the prefix, so it is collected
                            // here unless PrivacyPolicyFilter drops it.
                            val dialogs = remoteConfig.getKeysByPrefix(PREFERENCES_ONE_TIME_DIALOG_MESSAGE_PREFIX)
                                .asSequence()
                                .filterNot(PrivacyPolicyFilter)
                                .map { remoteConfig[it].asString() }
                                .mapNotNull { dialogJson ->
                                    try {
                                        // mapNotNull drops a null result as well as the JSON that
                                        // fails to parse and is logged below.
                                        gson.fromJson(
                                            dialogJson,
                                            object : TypeToken<OneTimeDialog>() {}.type
                                        ) as OneTimeDialog?
                                    } catch (e: Exception) {
                                        JPLog.logException(crashlytics, OneTimeDialogTag.TAG, e, "")
                                        null
                                    }
                                }.filter(DateRangeFilter)
                                .filter { oneTimeDialog ->
                                    dialogStore.shouldShowDialog(oneTimeDialog.uuid)
                                }.sortedWith { oneTimeDialog, differentOneTimeDialog ->
                                    return@sortedWith compareValues(differentOneTimeDialog.priority, oneTimeDialog.priority)
                                }.iterator()

                            // Only the first dialog opens now; the rest follow through dismiss
                            // listeners.
                            resumeDialogs(dialogs, parentReference)

                            // The flag clears once the first dialog is requested, not after the
                            // whole queue, so a new fetch may start while dialogs are still on
                            // screen.
                            fetchInProgress = false
                        }
                    }.addOnFailureListener { exception:Exception ->
                        JPLog.logError(OneTimeDialogTag.TAG, "Failed to fetch statusMessage: $exception")
                        // Clearing the flag on failure lets a later call retry.
                        fetchInProgress = false
                    }
            }
        }
    }

    private object DateRangeFilter: (OneTimeDialog) -> Boolean {
        override fun invoke(dialog: OneTimeDialog): Boolean {
            // Both bounds are strict, so a dialog is excluded at exactly its start or end instant.
            return Date() > dialog.start && Date() < dialog.end
        }
    }

    private object PrivacyPolicyFilter: (String) -> Boolean {
        override fun invoke(dialogKey: String): Boolean {
            // A true result removes the key through filterNot, so the privacy policy message is
            // skipped only while SourcePoint is enabled.
            return SourcePointConfig.sourcePointEnabled && dialogKey == PREFERENCES_ONE_TIME_DIALOG_MESSAGE_PRIVACY_POLICY_KEY
        }
    }

    companion object {
        // Shared by all instances, so only one fetch runs at a time
        private var fetchInProgress = false

        private const val PREFERENCES_ONE_TIME_DIALOG_MESSAGE_PREFIX = "one_time_message"
        private const val PREFERENCES_ONE_TIME_DIALOG_MESSAGE_PRIVACY_POLICY_KEY = "one_time_message_privacypolicy"
    }
}
