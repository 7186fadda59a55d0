/*
 * Every form returns the receiver's or argument's simple class name; they differ only in shape and
 * JVM name.
 */
package app.helpers

/*
 * The class's simple name as a log or tracking tag, in the forms the callers use.
 */

val Any.logTag: String get() = javaClass.simpleName

fun Any.logTag(): String? = javaClass.simpleName

/**
 * Renamed for the JVM because its default name would equal getLogTag(Object), the getter of the
 * logTag property.
 */
@JvmName("logTagOf")
fun Any.getLogTag(): String? = javaClass.simpleName

fun Any.getSimpleClassName(): String? = javaClass.simpleName

@JvmName("simpleClassNameOf")
fun getSimpleClassName(any: Any): String? = any.javaClass.simpleName

fun Any.tagFor(): String? = javaClass.simpleName

@JvmName("tagForObject")
fun tagFor(any: Any): String? = any.javaClass.simpleName

fun tagOf(any: Any): String? = any.javaClass.simpleName

fun fragmentTag(any: Any): String? = any.javaClass.simpleName

val Any.fragmentTag: String @JvmName("fragmentTagOf") get() = javaClass.simpleName
