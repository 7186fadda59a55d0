/*
 * Fetches the frontpage map from the server. It first gets a Firebase ID token, then adds the API
 * version, token and app headers to the caller's builder, and runs the call and the parse under
 * one timeout. The response is kept in a reference cell that parseHttpResponse fills, so the
 * finally block can close it on every path.
 */
package app.bff

import app.api.HttpHeaders
import app.model.Frontpage
import app.repository.AuthRepository
import dk.jp.android.app.JpApplication
import dk.jp.common.JPLog
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly

/** Fetches and parses the object at [url], or returns null when that fails */
internal suspend fun fetchFrontpagesOrNull(
    scope: CoroutineScope,
    builder: Request.Builder,
    url: HttpUrl
): Map<String, Frontpage?>? {
    // An app field that is null leaves its header out, since HttpHeaders.addHeader skips null
    // values.
    val appInformation = JpApplication.callingAppInformation

    // Without a Firebase ID token no request is sent and the result is null.
    val firebaseIdToken = AuthRepository.getIdToken(scope).await() ?: return null

    // Add the API version, Firebase token and app information headers
    val request = HttpHeaders.addHeader(
        HttpHeaders.addHeader(
            HttpHeaders.addHeader(
                HttpHeaders.addHeader(builder.addHeader("apiVersion", "ONE"), "firebaseIdToken", firebaseIdToken),
                "App-OS", appInformation.appOS
            ),
            "App-Version", appInformation.appVersion
        ),
        "App-Build-Number", appInformation.appBuildNumber
    )
        .url(url)
        .build()

    val response = Ref.ObjectRef<Response?>()
    // A timeout throws TimeoutCancellationException, which is an Exception, so it is caught like
    // any other failure.
    return try {
        // The call and parse together are limited to 20 s (20,000 ms).
        withTimeout(TimeUnit.SECONDS.toMillis(20)) {
            // runInterruptible lets the timeout interrupt the blocking network call rather than
            // wait for it to end.
            runInterruptible { parseHttpResponse(response, request) }
        }
    } catch (e: Exception) {
        // Timeout or Connection exception
        BffService.crashlytics.setCustomKey("url", request.url.toString())
        JPLog.d(BffService.crashlytics, BffService.getTag(), e, "")
        // A timeout, connection or parse failure becomes null, so callers must treat null as a
        // failed fetch.
        null
    } finally {
        // Closing in finally releases the response whether the fetch succeeded, failed or timed
        // out.
        response.element?.closeQuietly()
    }
}
