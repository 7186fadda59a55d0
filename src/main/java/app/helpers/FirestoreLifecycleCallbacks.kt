package app.helpers

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.repository.Repository
import java.lang.ref.WeakReference

class FirestoreLifecycleCallbacks(private val firestoreRepo: Repository)
    : Application.ActivityLifecycleCallbacks {

    /**
     * Passed weakly so the repository's reference does not keep the activity from being collected.
     */
    override fun onActivityResumed(activity: Activity) {
        // called every time any activity resumes
        firestoreRepo.onActivityResumed(WeakReference(activity))
    }

    /**
     * Runs on every pause, including switches between activities, so another resume can follow at
     * once.
     */
    override fun onActivityPaused(activity: Activity) {
        // called every time any activity leaves foreground
        firestoreRepo.onEnteredBackground()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // do nothing
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // do nothing
    }

    override fun onActivityStarted(activity: Activity) {
        // do nothing
    }

    override fun onActivityStopped(activity: Activity) {
        // do nothing
    }

    override fun onActivityDestroyed(activity: Activity) {
        // do nothing
    }
}
