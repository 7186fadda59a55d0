package app.classtypes

import sf.c_2

/**
 * This interface provides access to a [classDescriptor].
 */
interface ClassDescriptorProvider : TypeProvider {

    /**
     * ClassTypeHolder overrides this as final, so subclasses cannot replace it.
     */
    val classDescriptor: c_2
}
