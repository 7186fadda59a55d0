/*
 * Each pre-sync load drops the current token, so every sync starts with a newly made one.
 */
package app.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * What a sync needs before it reads data: a fresh ID token.
 */
object PreSyncLoader {
    fun loadAsync(scope: CoroutineScope): Deferred<String?> = FirebaseTokenManager.refreshAsync(scope)
}
