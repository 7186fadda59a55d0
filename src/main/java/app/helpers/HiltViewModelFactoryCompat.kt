/*
 * Builds view models for activities and fragments. create checks the class name against the key
 * set Hilt generated for the activity and sends matches through a saved-state factory, which
 * builds a ViewModelComponent and takes the provider from Hilt's view-model map. All other classes
 * go to the plain SavedStateViewModelFactory. Both paths share the owner and default arguments, so
 * saved state lands in the owner's registry.
 */
package app.helpers

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.savedstate.SavedStateRegistryOwner
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl

/**
 * Hilt's view-model factory for the served lifecycle 2.3.1: Hilt 2.48's own factory calls the
 * no-argument AbstractSavedStateViewModelFactory constructor that only lifecycle 2.5 has, and fails
 * with IllegalAccessError. @HiltViewModel classes are built through Hilt's ViewModelComponent; all
 * others go to the plain saved-state factory.
 */
class HiltViewModelFactoryCompat(
    activity: Activity,
    owner: SavedStateRegistryOwner,
    defaultArgs: Bundle?
) : ViewModelProvider.Factory {
    /**
     * The activity must be a Hilt entry point, or EntryPoints.get fails as soon as the factory is
     * built.
     */
    private val entryPoint = EntryPoints.get(activity, ViewModelEntryPoint::class.java)
    private val fallback = SavedStateViewModelFactory(activity.application, owner, defaultArgs)
    private val hiltFactory = object : AbstractSavedStateViewModelFactory(owner, defaultArgs) {
        override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
            // Each view model gets its own component, built with the handle the base factory made
            // for it and a new retained lifecycle.
            val component = entryPoint.viewModelComponentBuilder()
                .savedStateHandle(handle)
                .viewModelLifecycle(RetainedLifecycleImpl())
                .build()
            // A class whose name is in the key set but missing from the map throws here instead of
            // returning null.
            val provider = EntryPoints.get(component, HiltViewModelFactory.ViewModelFactoriesEntryPoint::class.java)
                .hiltViewModelMap[modelClass.name]
                ?: throw IllegalStateException("No @HiltViewModel binding for ${modelClass.name}")
            @Suppress("UNCHECKED_CAST")
            return provider.get() as T
        }
    }

    /**
     * hiltFactory.create(modelClass) is the base class's entry: it makes the SavedStateHandle and
     * then calls the override above.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        if (modelClass.name in entryPoint.viewModelKeys()) hiltFactory.create(modelClass) else fallback.create(modelClass)

    @EntryPoint
    @InstallIn(ActivityComponent::class)
    interface ViewModelEntryPoint {
        @HiltViewModelMap.KeySet
        fun viewModelKeys(): Set<String>

        fun viewModelComponentBuilder(): ViewModelComponentBuilder
    }
}

/** The default view-model factory for a Hilt activity. */
fun ComponentActivity.hiltViewModelFactory(): ViewModelProvider.Factory =
    HiltViewModelFactoryCompat(this, this, intent?.extras)

/** The default view-model factory for a Hilt fragment. */
fun Fragment.hiltViewModelFactory(): ViewModelProvider.Factory =
    HiltViewModelFactoryCompat(requireActivity(), this, arguments)
