package app.descriptors

import kotlin.reflect.jvm.internal.impl.descriptors.b_2
import kotlin.reflect.jvm.internal.impl.descriptors.h_2
import sf.c_2
import sf.k0_2
import tf.g_2

/**
 * Property-descriptor implementation for a property derived from property-accessor functions.
 */
class SyntheticPropertyDescriptor(
    ownerDescriptor: c_2,
    getterMethod: h_2,
    setterMethod: h_2?,
    overriddenProperty: k0_2
) : PropertyDescriptorBase(
    ownerDescriptor,
    g_2.d.b(),
    getterMethod.l(),
    getterMethod.f(),
    setterMethod != null,
    overriddenProperty.name,
    getterMethod.source,
    null,
    b_2.a_2.DECLARATION,
    false,
    null
)
