package ae

import okhttp3.HttpUrl

/** Adds the query parameter [name]=[value] (encoded). */
fun HttpUrl.Builder.addQuery(name: String, value: String?): HttpUrl.Builder = addQueryParameter(name, value)
