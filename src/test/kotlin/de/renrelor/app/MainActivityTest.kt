/*
 * Drives MainActivity through the JavaScript bridges its pages call, through key presses and
 * through WebViewClient callbacks, then checks which URL the WebView ends on. Every test launches
 * with the manifest's launcher intent. Saving goes through the setup page's bridge, and idle()
 * then lets the posted reload run. Timed behaviour (hang watchdog, retry, back-press window) is
 * stepped by advancing the main looper by the activity's own constants.
 */
package de.renrelor.app

import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A saved player loads the server plus /player/. Setup is a bundled asset page.
     */
    private val server = "https://signage.example"
    private val setup = "file:///android_asset/setup.html"
    private val player = "$server/player/"

    /** Drückt eine Taste, wie Android sie an die Activity gibt. */
    private fun MainActivity.press(key: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
    }

    /**
     * Returns an activity already switched to the player page, saved without autostart.
     */
    private fun startPlayer() = launch().get().apply { save(server, "player", false) }

    @Test fun firstStartShowsSetupWithItsBridge() {
        val activity = launch().get()
        assertEquals(setup, activity.web.url)
        // The setup bridge is spelled RenreLorApp and the player bridge RenrelorApp. Both names
        // are used exactly as written.
        val cfg = JSONObject(activity.web.call("RenreLorApp", "config") as String)
        assertEquals("" to "admin", cfg.getString("server") to cfg.getString("mode"))
        assertEquals("1.0", activity.web.call("RenreLorApp", "version"))
    }

    @Test fun saveRejectsInvalidAddressesAndStartsAdmin() {
        val activity = launch().get()
        // A non-web scheme and an address with no host both get the same message and leave the
        // stored server empty.
        for (bad in listOf("ftp://x", "https://")) {
            assertEquals("Bitte eine gültige Adresse eingeben, z. B. https://signage.example",
                activity.save(bad, "admin", true))
        }
        assertEquals("", Config.load(app).server)
        assertEquals(setup, activity.web.url)
        // An empty answer means success. The trailing space and slash are dropped in the stored
        // server, the loaded page adds the slash back, and admin is stored with autostart false
        // although true was passed.
        assertEquals("", activity.save("$server/ ", "admin", true))
        assertEquals(Config(server, "admin", false), Config.load(app))
        assertEquals("$server/", activity.web.url)
    }

    @Test fun savedPlayerWithAutostartAsksForOverlayAndRelaunchesThroughAuto() {
        val activity = launch().get()
        assertEquals("", activity.save(server, "player", true))
        assertEquals(Config(server, "player", true), Config.load(app))
        assertEquals(player, activity.web.url)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        assertEquals("Für den Autostart „Über anderen Apps einblenden“ erlauben", ShadowToast.getTextOfLatestToast())
        // Once a player with autostart is saved, a fresh launch opens setup with #auto instead of
        // the player.
        assertEquals("$setup#auto", launch().get().web.url)
    }

    @Test fun adminKeepsItsServerAndHandsOtherLinksOn() {
        // The port is part of the own-server check: the same host without :8443 counts as a
        // foreign link.
        Config("$server:8443", "admin", false).save(app)
        val activity = launch().get()
        val web = activity.web
        assertEquals("$server:8443/", web.url)
        val client = shadowOf(web).webViewClient
        // false keeps the page inside the WebView. true hands the URL on as an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(web, request("$server:8443/displays")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("$server/")))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "$server/", view.action to view.dataString)

        // With history, Back goes back in the WebView. Without history, Back finishes the
        // activity.
        shadowOf(web).pushEntryToHistory("$server:8443/")
        shadowOf(web).pushEntryToHistory("$server:8443/displays")
        activity.press(KeyEvent.KEYCODE_BACK)
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.press(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
    }

    @Test fun playerIsAKioskWithItsBridge() {
        val activity = startPlayer()
        val web = activity.web
        assertEquals(player, web.url)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val info = JSONObject(web.call("RenrelorApp", "info") as String)
        assertEquals("android" to "1.0", info.getString("app") to info.getString("appVersion"))
        // In the player a foreign link is overridden yet no intent is started, so the kiosk never
        // leaves.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("https://other.example/")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // restart builds a new WebView instance that loads the player again.
        web.call("RenrelorApp", "restart")
        idle()
        assertNotSame(web, activity.web)
        assertEquals(player, activity.web.url)
    }

    @Test fun playerRecoversFromHangCrashAndOfflineServer() {
        val activity = startPlayer()
        // Before the first alive call no amount of waiting reloads. Only after alive does silence
        // for HANG_MS plus WATCHDOG_MS reload with recovered=hang.
        idle(3 * MainActivity.HANG_MS)
        assertEquals(player, activity.web.url)
        activity.web.call("RenrelorApp", "alive")
        idle(MainActivity.HANG_MS + MainActivity.WATCHDOG_MS)
        assertEquals("$player?recovered=hang", activity.web.url)

        // A renderer crash reloads the player marked recovered=crash.
        shadowOf(activity.web).webViewClient.onRenderProcessGone(activity.web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        idle()
        assertEquals("$player?recovered=crash", activity.web.url)

        val web = activity.web
        web.loadUrl("${player}next")
        // A refused connection shows an inline page naming the server. After RETRY_MS the WebView
        // reports the recovered=crash URL again, not the failed next page.
        shadowOf(web).webViewClient.onReceivedError(web, request("${player}next"), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        })
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("Server nicht erreichbar"))
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains(server))
        idle(MainActivity.RETRY_MS)
        assertEquals("$player?recovered=crash", web.url)
    }

    @Test fun backThreeTimesMenuOrSetupIntentLeaveThePlayer() {
        val activity = startPlayer()
        fun back() = activity.press(KeyEvent.KEYCODE_BACK)
        // Each press counts down from 2. A 2-second pause restarts the count, so three quick
        // presses reach setup.
        back()
        assertEquals("Noch 2× „Zurück“ für die Einstellungen", ShadowToast.getTextOfLatestToast())
        idle(2_000)
        back()
        assertEquals("Noch 2× „Zurück“ für die Einstellungen", ShadowToast.getTextOfLatestToast())
        back()
        assertEquals("Noch 1× „Zurück“ für die Einstellungen", ShadowToast.getTextOfLatestToast())
        assertEquals(player, activity.web.url)
        back()
        assertEquals(setup, activity.web.url)

        activity.save(server, "player", false)
        // The menu key also leaves the player for setup.
        activity.press(KeyEvent.KEYCODE_MENU)
        assertEquals(setup, activity.web.url)

        activity.save(server, "player", false)
        // EXTRA_SETUP opens setup both on a fresh launch and when delivered to a running activity
        // as a new intent.
        assertEquals(setup, launch(setup = true).get().web.url)
        val controller = launch()
        controller.get().save(server, "player", false)
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_SETUP, true))
        assertEquals(setup, controller.get().web.url)
    }
}
