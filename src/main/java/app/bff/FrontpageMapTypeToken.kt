/*
 * Keeps the Map<String, Frontpage> type arguments at runtime for Gson deserialization.
 */
package app.bff

import app.model.Frontpage
import com.google.gson.reflect.TypeToken

class FrontpageMapTypeToken : TypeToken<Map<String, Frontpage>>()
