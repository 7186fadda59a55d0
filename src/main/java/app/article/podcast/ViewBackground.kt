/*
 * Paints a view with a random RGB colour at the given alpha (0 to 255), such as 50 for the debug
 * row overlay.
 */
package app.article.podcast

import android.graphics.Color
import android.view.View
import java.util.Random

fun View.setRandomBackground(alpha: Int): View {
  val rnd = Random()
  val color = Color.argb(alpha, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256))
  setBackgroundColor(color)
  return this
}
