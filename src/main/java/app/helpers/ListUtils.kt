/*
 * Returns null for an empty list, otherwise the same list.
 */
package app.helpers

fun <T> List<T>.nullIfEmpty(): List<T>?
{
    return this.let {
        if (this.isEmpty()) return null
        else return this
    }
}
