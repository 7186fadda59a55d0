/*
 * Creates BigImageView's still-image view from the library's default SubsamplingScaleImageView,
 * then sets its tile background to the whiteNoAlpha colour, which fills areas whose tiles are not
 * yet drawn.
 */
package dk.jp.android.features.imageView

import android.content.Context
import androidx.core.content.ContextCompat
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.github.piasy.biv.view.ImageViewFactory
import dk.watchmedier.itwatch.R

class WhiteTileImageViewFactory : ImageViewFactory() {

    override fun createStillImageView(context: Context): SubsamplingScaleImageView {
        val imageView = super.createStillImageView(context)

        val normalTileBackgroundColor = ContextCompat.getColor(imageView.context, R.color.whiteNoAlpha)
        imageView.setTileBackgroundColor(normalTileBackgroundColor)

        return imageView
    }
}
