package app.classtypes

import jh.l0_2
import sf.c_2

/*
 * Type provider for a class, identified by its class descriptor.
 */
open class ClassTypeHolder(
    final override val classDescriptor: c_2,
    holder: ClassTypeHolder?

) :TypeProvider, ClassDescriptorProvider {

    val descriptor: c_2 = classDescriptor

    // A class type.
    override val type: l0_2
        get() = classDescriptor.u()

    /**
     * Only classDescriptor counts, so holders of one class are equal whatever holder was passed.
     */
    override fun equals(other: Any?): Boolean {
        return classDescriptor == (other as? ClassTypeHolder)?.classDescriptor
    }

    /**
     * Hashes the same field equals compares, keeping both consistent.
     */
    override fun hashCode():Int {
        return classDescriptor.hashCode()
    }

    override fun toString(): String {
        return "Class{$type}"
    }
}
