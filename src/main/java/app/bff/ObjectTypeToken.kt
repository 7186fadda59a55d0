package app.bff

import app.frontpage.Frontpage
import com.google.gson.reflect.TypeToken

/**
 * Captures the Frontpage type for serializing one frontpage at a time.
 */
class ObjectTypeToken : TypeToken<Frontpage>()
