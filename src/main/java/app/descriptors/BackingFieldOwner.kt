package app.descriptors

import tf.c_2

/**
 * Implemented by descriptors that report whether they have a backing field.
 */
interface BackingFieldOwner : c_2 {
    val hasBackingField: Boolean
}
