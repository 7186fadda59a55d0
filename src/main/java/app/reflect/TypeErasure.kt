@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.reflect

import kotlin.reflect.KClass
import kotlin.reflect.KClassifier
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.jvm.internal.KTypeImpl
import kotlin.reflect.jvm.internal.KotlinReflectionInternalError
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ClassKind

object TypeErasure {
    /**
     * Returns the [KClass] that represents the runtime type of a value of the given [KClassifier].
     * A [KClass] is returned as is. For a type parameter this is the erasure of its first upper bound
     * whose classifier is a class that is neither an interface nor an annotation class, else of its
     * first upper bound, else [Any]. For other classifiers this throws [KotlinReflectionInternalError].
     */
    @JvmStatic
    fun jvmErasure(classifier: KClassifier): KClass<*> = when (classifier) {
        is KClass<*> -> classifier
        is KTypeParameter -> {
            // Prefers a bound whose classifier is a class; for example, T : Comparable<T>, Number
            // erases to Number.
            val firstClassOrFirstUpper =
                classifier.upperBounds.firstOrNull {
                    // This assumes every upper bound is a KTypeImpl.
                    val descriptor =
                        ((it as KTypeImpl).type.constructor.declarationDescriptor as? ClassDescriptor)
                    (descriptor != null) && (descriptor.kind != ClassKind.INTERFACE && descriptor.kind != ClassKind.ANNOTATION_CLASS)
                } ?: classifier.upperBounds.firstOrNull()
            // Bounds that are type parameters recurse into their own bounds, and with no bounds
            // the result is Any.
            firstClassOrFirstUpper?.jvmErasureOfType() ?: Any::class
        }
        else -> throw KotlinReflectionInternalError("Cannot calculate JVM erasure for type: $classifier")
    }

    @JvmStatic
    fun KType.jvmErasureOfType(): KClass<*> {
        // A type with no classifier throws here instead of reaching jvmErasure.
        return jvmErasure(this.classifier
            ?: throw KotlinReflectionInternalError("Cannot calculate JVM erasure for type: $this"))
    }
}
