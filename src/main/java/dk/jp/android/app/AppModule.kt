/*
 * Tells Hilt how to build the app-wide singletons. Both repository kinds get the same remote
 * config instance for update info and status messages, and only the stored setting decides which
 * kind is built.
 */
package dk.jp.android.app

import android.content.Context
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.remoteconfig.StatusMessageRepository
import app.remoteconfig.UpdateInfoRepository
import app.repository.BffRepository
import app.repository.FirestoreRepository
import app.repository.Repository
import auth.AuthManager
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import features.FeatureToggles
import javax.inject.Singleton

/**
 * The app-wide objects injected into the application, fragments and view models.
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /** The BFF is the data source; Firestore only where the setting turns it on. */
    @Provides
    @Singleton
    fun provideRepository(@ApplicationContext context: Context): Repository {
        val updateInfo = UpdateInfoRepository(Firebase.remoteConfig)
        val statusMessages = StatusMessageRepository(Firebase.remoteConfig)
        // Because the result is a singleton, the setting is read once for the component; changing
        // it later does not swap the repository already handed out.
        return if (FeatureToggles.isFirestoreEnabled(context)) FirestoreRepository(updateInfo, statusMessages)
        else BffRepository(updateInfo, statusMessages)
    }

    @Provides
    @Singleton
    fun provideAuthManager(): AuthManager = AuthManager()

    /**
     * Built from the application context, so it is not tied to any single screen.
     */
    @Provides
    @Singleton
    fun provideLocalBroadcastManager(@ApplicationContext context: Context): LocalBroadcastManager =
        LocalBroadcastManager.getInstance(context)
}
