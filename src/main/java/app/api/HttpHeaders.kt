/*
 * Exposes withHeader as a static method, so Java code can call it on HttpHeaders directly.
 */
package app.api

import okhttp3.Request

/** Header helpers for requests to the server. */
object HttpHeaders {
    @JvmStatic
    fun addHeader(builder: Request.Builder, name: String, value: String?): Request.Builder = builder.withHeader(name, value)
}
