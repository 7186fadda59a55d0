/*
 * Holds loaded data, an error, or both; error() can carry earlier data alongside the failure.
 */
package app.bff

/** Loaded [data], or the [error] that kept it from loading. */
data class Resource<out T>(val data: T?, val error: Throwable? = null) {
    companion object {
        fun <T> success(data: T): Resource<T> = Resource(data)
        fun <T> error(error: Throwable, data: T? = null): Resource<T> = Resource(data, error)
    }
}
