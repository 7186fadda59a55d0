/*
 * Supplies the server and podcast base URLs, which are read from Java system properties on every
 * access and fall back to built-in defaults. It also provides one lazily built OkHttp client, from
 * which a client with longer timeouts is derived.
 */
package app.api

import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** The HTTP clients and the address of the app's server (the BFF). */
object ApiClient {

    /** Java system property that names the server's base URL. */
    const val BASE_URL_PROPERTY = "bff.baseUrl"

    private const val DEFAULT_BASE_URL = "http://localhost:8080/"

    /** The server's base URL: the [BASE_URL_PROPERTY] system property, else [DEFAULT_BASE_URL]. */
    val baseUrl: HttpUrl
        get() = (System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL).toHttpUrl()

    /** Java system property that names the podcast API's base URL (Spreaker's unless set). */
    const val PODCAST_API_URL_PROPERTY = "spreaker.baseUrl"

    /**
     * Follows the same rule as baseUrl: a missing or blank property falls back to the default, and
     * toHttpUrl throws when the text is not a valid HTTP URL.
     */
    val podcastApiUrl: HttpUrl
        get() = (System.getProperty(PODCAST_API_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: "https://api.spreaker.com/v2/").toHttpUrl()

    /**
     * Built once, on first use, with 15 s to connect and 20 s per read.
     */
    val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Another name for httpClient; both return the same instance.
     */
    val okHttpClient: OkHttpClient
        get() = httpClient

    /** A client for long downloads (images, media): it shares the pool but waits longer. */
    fun newLongRunningOkHttpClient(): OkHttpClient = httpClient.newBuilder()
        .readTimeout(2, TimeUnit.MINUTES)
        .writeTimeout(2, TimeUnit.MINUTES)
        .build()
}

/** Adds the header when [value] is known; a null value leaves the request unchanged. */
fun Request.Builder.withHeader(name: String, value: String?): Request.Builder =
    if (value == null) this else addHeader(name, value)
