package app.helpers

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.test.core.app.ApplicationProvider
import dk.watchmedier.itwatch.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ViewLayoutTest {
    @Test
    fun layoutListenerStaysUntilItReturnsTrue() {
        val context = ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme)
        val view = View(context)
        FrameLayout(context).addView(view)
        var calls = 0
        view.addLayoutListenerUntil { calls++; calls == 2 }
        repeat(3) { i -> view.layout(0, 0, 10 + i, 10 + i) }
        assertEquals(2, calls)
        assertEquals("ITWatch", context.getString(R.string.app_name))
    }
}
