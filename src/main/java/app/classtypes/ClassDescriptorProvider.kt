package app.classtypes

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ReceiverValue

/**
 * This interface provides access to a [classDescriptor].
 */
interface ClassDescriptorProvider : ReceiverValue {

    /**
     * ClassTypeHolder overrides this as final, so subclasses cannot replace it.
     */
    val classDescriptor: ClassDescriptor
}
