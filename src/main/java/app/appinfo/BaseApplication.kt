/*
 * Each concrete application must supply a DeviceInformation; this class adds nothing else to
 * Application.
 */
package app.appinfo

import android.app.Application
import dk.jp.jpauthmanager.models.DeviceInformation

/**
 * The application base: the app says which device it runs on (sign-in devices are counted by it).
 */
abstract class BaseApplication : Application() {
    abstract val deviceInformation: DeviceInformation
}
