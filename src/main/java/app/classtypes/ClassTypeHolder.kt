/*
 * Wraps a class descriptor as a receiver value whose type is the class's default type. Equality
 * and hash use only the descriptor, so two holders for the same class act as one map key.
 */
package app.classtypes

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ReceiverValue
import kotlin.reflect.jvm.internal.impl.types.SimpleType

/*
 * Type provider for a class, identified by its class descriptor.
 */
open class ClassTypeHolder(
    final override val classDescriptor: ClassDescriptor,
    holder: ClassTypeHolder?

) :ReceiverValue, ClassDescriptorProvider {

    val descriptor: ClassDescriptor = classDescriptor

    // A class type.
    override fun getType(): SimpleType = classDescriptor.defaultType

    override fun equals(other: Any?): Boolean {
        return classDescriptor == (other as? ClassTypeHolder)?.classDescriptor
    }

    override fun hashCode():Int {
        return classDescriptor.hashCode()
    }

    override fun toString(): String {
        // Prints the default type read through getType, e.g. Class{Foo} for a class Foo.
        return "Class{$type}"
    }
}
