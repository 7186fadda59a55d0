/*
 * Pairs a Kotlin type with a separate flag for its nullability.
 */
package app.descriptors

import kotlin.reflect.jvm.internal.impl.types.KotlinType

class TypeWithNullability (
    val type: KotlinType,
    val nullable: Boolean
)
