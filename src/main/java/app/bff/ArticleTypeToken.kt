/*
 * Captures the Article type so Gson can deserialize JSON into it.
 */
package app.bff

import app.model.Article
import com.google.gson.reflect.TypeToken

class ArticleTypeToken : TypeToken<Article>()
