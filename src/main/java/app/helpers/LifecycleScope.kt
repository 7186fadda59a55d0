package app.helpers

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

/**
 * The owner's lifecycle scope, or null once the owner is destroyed.
 */
fun LifecycleOwner.lifecycleScopeOrNull(): LifecycleCoroutineScope? =
    if (lifecycle.currentState == Lifecycle.State.DESTROYED) null else lifecycleScope
