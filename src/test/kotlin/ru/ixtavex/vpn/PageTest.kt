/*
 * Reads the page's HTML and collects every method name it passes to call(). Each name must get an
 * answer other than the unknown-method error.
 */
package ru.ixtavex.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PageTest {
    @Test fun everyMethodThePageCallsIsOneThatDispatchAnswers() = AppHarness().use { app ->
        val page = app.activity.assets.open("ui/index.html").bufferedReader().readText()
        // The optional backslashes also match names inside escaped quotes. The sorted set drops
        // repeats, so 20 counts distinct names.
        val methods = Regex("""call\(\\?'([a-z_]+)\\?'""").findAll(page).map { it.groupValues[1] }.toSortedSet()
        assertEquals(20, methods.size)
        for (method in methods) {
            assertNotEquals(method, "Неизвестный метод: $method", app.call(method).optString("error"))
        }
    }
}
