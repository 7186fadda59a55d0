/*
 * Common base for the media services; it logs creation, binding and destruction under the
 * subclass's class name.
 */
package mediaservice

import android.app.Service
import android.content.Intent
import android.os.IBinder
import dk.jp.common.JPLog

/** Base of the app's media services: logs their life and binds to nothing unless a subclass does. */
abstract class BaseMediaService : Service() {
    /**
     * Returning null refuses binding, so a bindService caller gets no connection unless a subclass
     * overrides this.
     */
    override fun onBind(intent: Intent): IBinder? {
        JPLog.debug(javaClass.simpleName, "onBind $intent")
        return null
    }

    override fun onCreate() {
        super.onCreate()
        JPLog.debug(javaClass.simpleName, "onCreate")
    }

    override fun onDestroy() {
        // Logged before super, so the message comes before the service's own teardown.
        JPLog.debug(javaClass.simpleName, "onDestroy")
        super.onDestroy()
    }
}
