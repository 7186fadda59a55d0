/*
 * Runs the app once as a Robolectric test instead of a check. It can start BffServer and point
 * both the base and podcast urls at it, then launches the list activity and lets the main looper
 * run for a set span of real time. Afterwards it prints the visible texts and writes a PNG of the
 * decor view, drawn in native graphics mode.
 */
package dk.jp.android.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.api.ApiClient
import bffserver.BffServer
import dk.jp.android.features.articleList.ArticleListActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/**
 * The start command (README): does the host's part of starting the app, as Android does. The server stand-in
 * starts with the data folder `-Dstart.data` (default: the sample in stubs/; `none` starts no server) and the app
 * is pointed at it. Robolectric creates JpApplication from the manifest, the launcher activity is created and
 * resumed, and the main looper runs for
 * `-Dstart.seconds` (default 5); then the texts on the screen are printed and a screenshot is written to
 * `-Dstart.png` (default target/start.png). Not part of the test suite (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class Start {
    @Test
    fun start() {
        val data = System.getProperty("start.data") ?: "../stubs/bffserver/data"
        // With data set to none, no server starts and both url properties stay unset.
        val server = if (data == "none") null else BffServer(java.io.File(data)).start()
        server?.let { System.setProperty(ApiClient.BASE_URL_PROPERTY, it.url) }
        server?.let { System.setProperty(ApiClient.PODCAST_API_URL_PROPERTY, it.url) }
        val controller = Robolectric.buildActivity(ArticleListActivity::class.java).setup()
        // start.seconds must parse as a Long, otherwise toLong throws.
        val end = System.currentTimeMillis() + (System.getProperty("start.seconds") ?: "5").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            // Runs what is due on the main looper, with 50 ms real sleeps letting background
            // threads work, until the time is up.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val root = controller.get().window.decorView
        println("---- screen texts ----")
        printTexts(root)
        // coerceAtLeast(1) keeps createBitmap from rejecting a zero width or height when the decor
        // view has no size.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("start.png") ?: "target/start.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: $file ----")
        server?.stop()
    }

    /**
     * Prints the non-blank texts of shown views depth first, skipping hidden subtrees whole.
     */
    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
