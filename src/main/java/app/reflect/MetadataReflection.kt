@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.reflect

import kotlin.Metadata
import kotlin.reflect.KFunction
import kotlin.reflect.jvm.internal.EmptyContainerForLocal
import kotlin.reflect.jvm.internal.KFunctionImpl
import kotlin.reflect.jvm.internal.deserializeToDescriptor
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.TypeTable
import kotlin.reflect.jvm.internal.impl.metadata.jvm.deserialization.JvmMetadataVersion
import kotlin.reflect.jvm.internal.impl.metadata.jvm.deserialization.JvmProtoBufUtil
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.MemberDeserializer

object MetadataReflection {
    /**
     * Builds a [KFunction] for [function] from the Kotlin metadata of its class. Returns null when the
     * class has no [Metadata] annotation or its data array is empty.
     */
    @JvmStatic
    fun <R> readMetadataFunction(function: Function<R>): KFunction<R>? {
        // Reads the annotation on the function object's own runtime class.
        val metadataAnnotation = function.javaClass.getAnnotation(Metadata::class.java)
            ?: return null
        // An empty data1 has no data to read, so it is treated like missing metadata.
        val descriptorStrings = metadataAnnotation.data1.takeUnless { it.isEmpty() } ?: return null
        // data2 holds the strings that the name resolver uses for names referenced in data1.
        val (nameResolver, proto) = JvmProtoBufUtil.readFunctionDataFrom(
            descriptorStrings,
            metadataAnnotation.data2
        )
        val metadataVersion = JvmMetadataVersion(
            metadataAnnotation.metadataVersion,
            // flag 8 of Metadata.extraInt selects strict version semantics
            (metadataAnnotation.extraInt and 8) != 0
        )
        // The proto's own type table resolves the type references in the function's signature.
        val descriptor = deserializeToDescriptor(
            function.javaClass,
            proto,
            nameResolver,
            TypeTable(proto.typeTable),
            metadataVersion,
            MemberDeserializer::loadFunction
        )
        // The empty local container ties the function to no declaring class or package, and the
        // cast to KFunction<R> is unchecked.
        return KFunctionImpl(EmptyContainerForLocal, descriptor) as KFunction<R>
    }
}
