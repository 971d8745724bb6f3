/*
 * Checks that the activity loads the bundled page from the app's assets into its WebView, and that
 * the bridge answers get_state with ok true.
 */
package ru.ixtavex.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun startsWithThePageAndAnswersGetState() = AppHarness().use { app ->
        assertEquals("file:///android_asset/ui/index.html", shadowOf(app.webView).lastLoadedUrl)
        assertTrue(app.call("get_state").getBoolean("ok"))
    }
}
