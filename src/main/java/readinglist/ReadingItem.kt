package readinglist

import app.model.Article

/** A saved article and when (ms) it was saved to the reading list. */
data class ReadingItem(val article: Article, val date: Long?)
