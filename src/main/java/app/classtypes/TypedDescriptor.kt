/*
 * Receiver value that also exposes its Kotlin type as kotlinType.
 */
package app.classtypes

import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ReceiverValue
import kotlin.reflect.jvm.internal.impl.types.KotlinType

interface TypedDescriptor : ReceiverValue {

    val kotlinType: KotlinType
}
