/*
 * Keeps one random UUID per process as the ID token. It is made on first read and cleared by
 * refreshAsync, so the next read makes a new one. Every accessor returns an already completed
 * Deferred and never uses the scope.
 */
package app.repository

import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * The app's Firebase ID token, which the server asks for on every request. A stand-in for Firebase
 * Auth's anonymous sign-in: one token per process, made on first use; it identifies the app
 * installation, never a user.
 */
object FirebaseTokenManager {

    /**
     * Volatile, so the unlocked first read in currentToken sees a token written under the lock by
     * another thread.
     */
    @Volatile
    private var token: String? = null

    fun getIdTokenAsync(scope: CoroutineScope): Deferred<String?> = CompletableDeferred(currentToken())

    /** Drops the token, so the next request gets a new one. */
    fun refreshAsync(scope: CoroutineScope): Deferred<String?> {
        synchronized(this) { token = null }
        return getIdTokenAsync(scope)
    }

    val instance: FirebaseTokenManager
        get() = this

    fun refreshToken(scope: CoroutineScope): Deferred<String?> = refreshAsync(scope)

    fun getIdToken(scope: CoroutineScope): Deferred<String?> = getIdTokenAsync(scope)

    fun getFirebaseIdTokenAsync(scope: CoroutineScope): Deferred<String?> = getIdTokenAsync(scope)

    /**
     * Double-checked locking: once a token is set, the lock is skipped. The second check inside
     * the lock stops two racing callers from each creating a different token.
     */
    private fun currentToken(): String = token ?: synchronized(this) {
        token ?: UUID.randomUUID().toString().also { token = it }
    }
}
