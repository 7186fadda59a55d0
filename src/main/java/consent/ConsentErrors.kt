/*
 * Helpers that always throw, declared as returning Nothing so that callers can use them as
 * expressions. Most raise the consent library's InvalidResponseWebMessageException, optionally
 * with a cause, and throwRuntime raises a plain RuntimeException.
 */
package consent

import com.sourcepoint.cmplibrary.exception.InvalidResponseWebMessageException

object ConsentErrors {
    fun invalidResponse(message: String): Nothing {
        throw InvalidResponseWebMessageException(message = message)
    }

    fun throwNullObject(param: String): Nothing {
        invalidResponse(message = "$param object is null")
    }

    fun invalidResponseWithCause(
        message: String,
        throwable: Throwable,
    ): Nothing {
        throw InvalidResponseWebMessageException(cause = throwable, message = message)
    }

    fun throwRuntime(message: String): Nothing {
        throw RuntimeException(message)
    }
}
