// Stand-in for the consent library's (Sourcepoint) task factory: runs a block and wraps its value or its error.
package taskfactory

import task.Task

object TaskFactory {
    fun <T> create(block: () -> T): Task<T> = try {
        Task.Success(block())
    } catch (e: Exception) {
        Task.Failure(e)
    }
}
