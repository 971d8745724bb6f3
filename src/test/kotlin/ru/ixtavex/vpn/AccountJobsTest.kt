/*
 * Drives the app's bridge methods end to end through AppHarness, which runs MainActivity against
 * the stub API server, and checks the JSON that each call resolves with. Each test builds its own
 * harness, and with it its own stub server started from the data file, and closes it through use.
 * Refused calls answer with ok false and an error string. The tests compare those strings exactly,
 * so changing a message in the app or the stub breaks them. Activities the app starts are read
 * back from Robolectric's shadow application in the order they were started.
 */
package ru.ixtavex.vpn

import android.content.Intent
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Account, subscription, payment, update and selection jobs through the bridge, against the stub API. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Returns the error text and asserts that ok is false. getString runs first, so an answer
     * without an error key fails with a JSON exception before the assertion is reached.
     */
    private fun JSONObject.error() = getString("error").also { assertFalse(getBoolean("ok")) }
    /**
     * Length of a JSON array field. It throws when the key is absent, so it also checks that the
     * field is there.
     */
    private fun JSONObject.count(key: String) = getJSONArray(key).length()

    /**
     * One account through its life. A second register with the same email and a login with the
     * wrong password are both refused.
     */
    @Test fun registerLoginActivateRefreshAndLogout() = AppHarness().use { app ->
        assertTrue(app.call("register", """["user@b.example","secret"]""").getBoolean("authenticated"))
        assertEquals("Этот email уже зарегистрирован", app.call("register", """["user@b.example","other"]""").error())
        assertEquals("Неверный email или пароль", app.call("login", """["user@b.example","wrong"]""").error())

        val login = app.call("login", """["user@b.example","secret"]""")
        assertTrue(login.getBoolean("authenticated"))
        // A login without a subscription is still authenticated, but the server list is empty and
        // servers_error gives the reason.
        assertEquals(0, login.count("servers"))
        assertEquals("Нет активной подписки", login.getString("servers_error"))

        // Activating a key returns the filled server list and the regions in the same answer. The
        // stub data gives four servers and three region ids, which are compared in order.
        val activated = app.call("activate_key", """["IXT-30-DAYS"]""")
        assertEquals(4, activated.count("servers"))
        assertEquals(listOf("DE", "NL", "NL-Hy2"), (0 until activated.count("regions")).map {
            activated.getJSONArray("regions").getJSONObject(it).getString("id")
        })
        assertEquals(2, activated.getJSONObject("user").getJSONObject("subscription").getInt("device_limit"))
        // A key works once; the second activation of the same key is refused.
        assertEquals("Ключ уже использован", app.call("activate_key", """["IXT-30-DAYS"]""").error())

        // refresh answers with the same four servers.
        assertEquals(4, app.call("refresh").count("servers"))
        assertEquals("user@b.example", app.call("get_state").getJSONObject("user").getString("email"))

        // Logout clears authentication and the server list, and connect fails afterwards.
        val out = app.call("logout")
        assertFalse(out.getBoolean("authenticated"))
        assertEquals(0, out.count("servers"))
        assertFalse(app.call("get_state").getBoolean("authenticated"))
        assertFalse(app.call("connect").getBoolean("ok"))
    }

    /**
     * Plans, a payment from opening to paid, and the update check, all for a freshly registered
     * account.
     */
    @Test fun plansPaymentAndUpdate() = AppHarness().use { app ->
        app.call("register", """["pay@b.example","secret"]""")
        assertEquals(listOf("month", "year"), app.call("get_plans").getJSONArray("plans").let { plans ->
            (0 until plans.length()).map { plans.getJSONObject(it).getString("id") }
        })
        assertEquals("Неизвестный тариф", app.call("buy", """["forever"]""").error())
        val bought = app.call("buy", """["month"]""")
        assertTrue(bought.getBoolean("opened"))
        // buy opens the stub's /pay/<payment_id> page with an ACTION_VIEW intent.
        // nextStartedActivity also removes that intent from the queue, so the later check after
        // open_update sees only the intent started next.
        val page = shadowOf(app.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("${app.api.url}/pay/${bought.getLong("payment_id")}", page.dataString)
        // Until the stub marks the payment as paid, check_payment reports pending and subscription
        // is present as JSON null. get() would throw if the key were missing.
        val unpaid = app.call("check_payment", "[${bought.getLong("payment_id")}]")
        assertEquals("pending", unpaid.getJSONObject("payment").getString("status"))
        assertEquals(JSONObject.NULL, unpaid.get("subscription"))
        // markPaid changes the payment inside the stub server directly. The next check_payment
        // then reports succeeded and an active subscription.
        app.api.markPaid(bought.getLong("payment_id"))
        val paid = app.call("check_payment", "[${bought.getLong("payment_id")}]")
        assertEquals("succeeded", paid.getJSONObject("payment").getString("status"))
        assertTrue(paid.getJSONObject("subscription").getBoolean("active"))

        // The update fields come from the stub data: with its values an update is offered but not
        // forced.
        val update = app.call("check_update")
        assertEquals("1.4.0", update.getString("latest"))
        assertTrue(update.getBoolean("update_available"))
        assertFalse(update.getBoolean("force"))
        // The download URL is built on the stub's base URL, so the test follows whatever port the
        // stub got.
        val url = "${app.api.url}/download/ixtavex-vpn-1.4.0.apk"
        assertEquals(url, update.getString("url"))
        assertTrue(app.call("open_update").getBoolean("opened"))
        assertEquals(url, shadowOf(app.activity.application).nextStartedActivity.dataString)
    }

    /**
     * Writes a temporary copy of the stub data with a higher version and a minimum of 1.4. With
     * these values check_update reports force, and login is then refused with an error.
     */
    @Test fun updateBelowTheMinimumIsForced() {
        val data = JSONObject(File("stubs/api-data.json").readText())
        data.getJSONObject("android").put("version", "1.5.0").put("min_version", "1.4")
        // Only the copy is changed; deleteOnExit removes it when the JVM exits, and the shared
        // stub file stays as it was.
        val file = File.createTempFile("api-data", ".json").apply { writeText(data.toString()); deleteOnExit() }
        AppHarness(file).use { app ->
            assertTrue(app.call("check_update").getBoolean("force"))
            assertEquals("Требуется обновление приложения", app.call("login", """["a@b.example","secret"]""").error())
        }
    }

    /**
     * Covers manual server choice, region choice, mode and bypass settings, and how a region
     * change while the tunnel is wanted sends a new START to the service.
     */
    @Test fun selectionIsSavedShownAndRestartsAWantedTunnel() = AppHarness().use { app ->
        app.call("register", """["pick@b.example","secret"]""")
        app.call("activate_key", """["IXT-90-DAYS"]""")
        // select_server takes an index into the server list. Index 1 is a DE server here, and
        // choosing it sets the mode to manual.
        val manual = app.call("select_server", "[1]")
        assertEquals(1, manual.getInt("selected"))
        assertEquals("manual", manual.getString("selection_mode"))
        assertEquals("DE", manual.getString("selected_region"))
        // An out-of-range index, an unknown region id and an unknown mode each get their own
        // error.
        assertEquals("Список серверов изменился. Обновите его.", app.call("select_server", "[9]").error())
        assertEquals("Регион больше не доступен. Обновите список.", app.call("select_region", """["XX"]""").error())
        assertEquals("Неверный режим выбора", app.call("set_selection_mode", """["fast"]""").error())
        assertEquals("auto", app.call("set_selection_mode", """["auto"]""").getString("selection_mode"))
        // set_bypass answers with the stored value, and get_state reports the same value
        // afterwards.
        assertFalse(app.call("set_bypass", "[false]").getBoolean("bypass_ru"))
        assertFalse(app.call("get_state").getBoolean("bypass_ru"))

        app.call("connect")
        // Choosing region NL picks server index 2 and keeps the mode auto, which was set above.
        val region = app.call("select_region", """["NL"]""")
        assertEquals(2, region.getInt("selected"))
        assertEquals("auto", region.getString("selection_mode"))
        // Two intents are expected: the first from connect, the second the restart caused by the
        // region change.
        assertTrue(app.waitFor(10) { app.delivered.size == 2 })
        // The last START carries the encoded RuntimeRequest in EXTRA_CONFIG. It holds the new
        // region, automatic mode and the bypass value that was switched off earlier.
        val restart = RuntimeRequest.decode(app.delivered.last().getStringExtra(IxtavexVpnService.EXTRA_CONFIG)!!)
        assertEquals(IxtavexVpnService.ACTION_START, app.delivered.last().action)
        assertEquals("NL", restart.region)
        assertTrue(restart.automatic)
        assertFalse(restart.bypass)
        // disconnect ends with the service stopping itself. The harness then destroys it and sets
        // service back to null.
        app.call("disconnect")
        assertTrue(app.waitFor { app.service == null })

        // relaunch_admin answers ok, and an unknown method name gets the dispatcher's error naming
        // it.
        assertTrue(app.call("relaunch_admin").getBoolean("ok"))
        assertEquals("Неизвестный метод: nosuch", app.call("nosuch").error())
    }
}
