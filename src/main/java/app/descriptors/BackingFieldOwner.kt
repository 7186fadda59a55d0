/*
 * Annotated element that reports whether it has a backing field.
 */
package app.descriptors

import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotated

interface BackingFieldOwner : Annotated {
    val hasBackingField: Boolean
}
