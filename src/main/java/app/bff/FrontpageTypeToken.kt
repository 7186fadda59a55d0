/*
 * Captures the Frontpage type as a reflected Type for Gson deserialization.
 */
package app.bff

import app.model.Frontpage
import com.google.gson.reflect.TypeToken

class FrontpageTypeToken : TypeToken<Frontpage>()
