// Stand-in for the consent library's (Sourcepoint) result of one step: its value, or the error that ended it.
package task

sealed class Task<out T> {
    data class Success<out T>(val value: T) : Task<T>()

    data class Failure(val error: Throwable) : Task<Nothing>()
}
