package app.helpers

import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import androidx.core.content.ContextCompat
import dk.jp.android.app.JpApplication
import dk.watchmedier.itwatch.R

class SectionColors {
    companion object {
        fun getSectionColor(color: String?): Int {
            val app = JpApplication.getInstance().applicationContext
            val useSectionColors = app.resources.getBoolean(R.bool.use_section_colors)
            // colorPrimary stays when section colors are off, the colour is null, or parsing returns
            // null.
            var sectionColor = ContextCompat.getColor(app, R.color.colorPrimary)

            if (useSectionColors && color != null) {
                // The parsed value is narrowed with toInt() to a color int.
                ArticleIdUtils.parseSectionColor(color)?.let { sectionColor = it.toInt() }
            }
            return sectionColor
        }

        fun applyDividerColor(res: Resources, divider: View, sectionColor: Int) {
            // With section colors off the divider keeps its current background.
            if (res.getBoolean(R.bool.use_section_colors)) {
                val dividerColor = PorterDuffColorFilter(sectionColor, PorterDuff.Mode.SRC)
                // SRC mode replaces every background pixel with sectionColor, alpha included.
                divider.background.colorFilter = dividerColor
                divider.requestLayout()
            }
        }
    }
}
