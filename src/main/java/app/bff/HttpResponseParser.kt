/*
 * Runs an HTTP request synchronously and parses the response body as a JSON map of ids to
 * frontpages. The response goes into the caller's ObjectRef so the caller can still reach it after
 * this returns. Request or parse failures are logged with the request URL and yield null.
 */
package app.bff

import app.api.ApiClient
import app.model.Frontpage
import dk.jp.common.JPLog
import kotlin.jvm.internal.Ref
import okhttp3.Request
import okhttp3.Response

internal fun parseHttpResponse(response: Ref.ObjectRef<Response?>, request: Request): Map<String, Frontpage?>? {
    return try {
        response.element = ApiClient.httpClient.newCall(request).execute()
        // A missing body yields null without logging.
        response.element?.body?.string()?.let { json ->
            try {
                val type = FrontpageMapTypeToken().type
                BffService.getGson().fromJson<Map<String, Frontpage?>>(json, type)
            } catch (e: Exception) {
                BffService.crashlytics.setCustomKey("url", request.url.toString())
                JPLog.d(BffService.crashlytics, BffService.getTag(), e, "")
                null
            }
        }
    } catch (e: Exception) {
        BffService.crashlytics.setCustomKey("url", request.url.toString())
        JPLog.d(BffService.crashlytics, BffService.getTag(), e, "")
        null
    }
}
