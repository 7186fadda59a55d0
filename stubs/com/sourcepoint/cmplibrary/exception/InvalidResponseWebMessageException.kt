// Stand-in for the Sourcepoint consent library's exception for an invalid consent message response.
package com.sourcepoint.cmplibrary.exception

class InvalidResponseWebMessageException(
    cause: Throwable? = null,
    message: String,
) : RuntimeException(message, cause)
