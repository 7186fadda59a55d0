package app.descriptors

import jh.e0_2

/**
 * Pairs a type with a separate flag saying whether it is nullable.
 */
class TypeWithNullability (
    val type: e0_2,
    val nullable: Boolean
)
