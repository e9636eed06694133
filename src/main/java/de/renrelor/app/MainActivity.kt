/*
 * Hosts one full-screen WebView that is swapped between three roles: the bundled setup page with
 * Bridge, a server page in admin mode, and the server's player page with PlayerBridge. onCreate
 * picks the first role from Config. showSetup and start each build a fresh view and pass it to
 * replace, which cancels every pending handler callback and destroys the previous view. In player
 * mode the page should call alive, and a watchdog reloads the player once the last signal is older
 * than HANG_MS. Renderer crashes and main-frame load errors also lead to reloads, so the device
 * recovers without input.
 */
package de.renrelor.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Html
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import org.json.JSONObject

/**
 * Vollbild-WebView. Im Player-Modus ein eingesperrter Kiosk-Player mit
 * Watchdog, im Admin-Modus ein ganz normales Browserfenster.
 */
class MainActivity : Activity() {
    companion object {
        /**
         * Boolean intent extra that forces the setup page without auto-start, both in onCreate and
         * in onNewIntent.
         */
        const val EXTRA_SETUP = "setup"
        /** Prüfintervall des Watchdogs. */
        const val WATCHDOG_MS = 10_000L
        /** Ohne Lebenszeichen so lange und die Seite gilt als eingefroren. */
        const val HANG_MS = 45_000L
        /** Pause bis zum nächsten Versuch, wenn der Server nicht erreichbar ist. */
        const val RETRY_MS = 15_000L
    }

    /**
     * Main-thread handler shared by the watchdog, offline retries and bridge calls. replace clears
     * all of its callbacks, so nothing scheduled for an old view survives a swap.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var root: FrameLayout
    private var web: WebView? = null
    private var config: Config? = null
    /**
     * True only while the player page is shown. It gates the watchdog, fullscreen, inset padding,
     * and back and menu key handling.
     */
    private var player = false
    /**
     * Time of the last back press, paired with backPresses for the three-press unlock in
     * onBackPressed.
     */
    private var lastBack = 0L
    private var backPresses = 0
    /** Zeitpunkt des letzten "Ich lebe"-Signals (JS-Bridge-Thread → UI-Thread). */
    @Volatile private var lastAlive: Long = 0

    /**
     * Returns without rescheduling when no config exists or the player is not active, so the chain
     * only continues while a player page runs.
     */
    private val watchdog = object : Runnable {
        override fun run() {
            val cfg = config ?: return
            if (!player) return
            val last = lastAlive
            // A value of 0 means no signal since the last start, so a page that never calls alive
            // is never restarted here. Example: if the last alive was 46 s ago, the gap of 46 000
            // ms exceeds 45 000 and the player reloads with recovered=hang.
            if (last > 0 && System.currentTimeMillis() - last > HANG_MS) {
                // start goes through replace, which removes this runnable, and then posts a fresh
                // watchdog chain itself.
                start(cfg, "hang")
            } else {
                handler.postDelayed(this, WATCHDOG_MS)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this).apply { setBackgroundColor(0xFF0B0C0F.toInt()) }
        setContentView(root)
        // The listener is installed once here. Later mode switches only request a new inset pass
        // through requestApplyInsets.
        applyInsets()

        val cfg = Config.load(this)
        val forceSetup = intent?.getBooleanExtra(EXTRA_SETUP, false) == true
        // No server, or a forced setup, shows setup, with auto-start only if a server exists and
        // setup was not forced. A player config also passes through setup with #auto. Only admin
        // mode with a server loads the server directly.
        if (cfg.server.isBlank() || forceSetup) {
            showSetup(autoStart = !forceSetup && cfg.server.isNotBlank())
        } else if (cfg.mode == Config.MODE_PLAYER) {
            showSetup(autoStart = true)
        } else {
            start(cfg)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only the setup extra is handled; any other new intent leaves the current view unchanged.
        if (intent.getBooleanExtra(EXTRA_SETUP, false)) showSetup(autoStart = false)
    }

    /** Einrichtungsseite; mit autoStart wird sie mit `#auto` geladen. */
    private fun showSetup(autoStart: Boolean) {
        // Clearing player first makes a pending watchdog return, and makes the inset listener pad
        // the setup page clear of the bars and keyboard.
        player = false
        exitFullscreen()
        val v = newWebView()
        // The setup bridge is named RenreLorApp, unlike the player's RenrelorApp, and is added only
        // to this local page.
        v.addJavascriptInterface(Bridge(), "RenreLorApp")
        v.loadUrl("file:///android_asset/setup.html" + if (autoStart) "#auto" else "")
        replace(v)
    }

    /**
     * Nach dem Speichern mit Autostart: Damit der Player beim Boot ohne Nachfrage starten
     * kann, braucht die App das Recht, sich über andere Apps einzublenden.
     */
    private fun askForBackgroundStart() {
        if (Build.VERSION.SDK_INT < 29 || Settings.canDrawOverlays(this)) return
        // If no settings screen handles the intent, the exception is swallowed and no toast
        // appears.
        try {
            startActivity(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            )
            Toast.makeText(
                this,
                "Für den Autostart „Über anderen Apps einblenden“ erlauben",
                Toast.LENGTH_LONG
            ).show()
        } catch (_: ActivityNotFoundException) {}
    }

    /**
     * recovered, when set, is appended to the player URL as a query, so the page sees whether it
     * was loaded after a hang or a crash.
     */
    private fun start(cfg: Config, recovered: String? = null) {
        player = cfg.mode == Config.MODE_PLAYER
        config = cfg
        // Resetting to 0 disarms the hang check until the new page sends its first alive.
        lastAlive = 0
        val url = cfg.server + if (player) {
            "/player/" + (recovered?.let { "?recovered=$it" } ?: "")
        } else "/"
        val v = newWebView()
        if (player) v.addJavascriptInterface(PlayerBridge(), "RenrelorApp")
        // Only scheme, host and port of this parsed server URL are compared below, so any path on
        // the same server stays inside the WebView.
        val origin = Uri.parse(cfg.server)
        v.webViewClient = object : WebViewClient() {
            // Only the currently shown view restarts, so a crash of an already replaced view is
            // ignored. The restart is posted rather than run inside the callback.
            override fun onRenderProcessGone(v: WebView, d: RenderProcessGoneDetail): Boolean {
                // Der Renderer ist im Kiosk weg – ohne Neustart bleibt das Gerät
                // stummer schwarzer Bildschirm. Nicht false → System killt uns.
                if (web === v) handler.post { start(cfg, "crash") }
                return true
            }

            override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                val u = req.url
                if (u.scheme == origin.scheme && u.host == origin.host && u.port == origin.port) {
                    return false
                }
                // Player bleibt eingesperrt; der Admin darf den Server verlassen.
                if (player) return true
                // In admin mode a link to another origin goes to an external app. If none can open
                // it, the link is dropped.
                try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: ActivityNotFoundException) {}
                return true
            }

            // Ab API 23 zählt nur diese Variante, beschränkt auf den Hauptrahmen.
            override fun onReceivedError(v: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Failures of subresources are ignored; only a failed main page shows the offline
                // screen.
                if (req.isForMainFrame) offline(v)
            }

            // Android 5.1 (Fire OS 5) kennt nur diese Variante; sie meldet nur
            // Fehler des Hauptrahmens.
            @Suppress("DEPRECATION")
            override fun onReceivedError(v: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                // On API 23 and newer the request-based variant above handles errors, so this one
                // does nothing there.
                if (Build.VERSION.SDK_INT < 23) offline(v)
            }

            /** Server nicht erreichbar: Offline-Seite, und probieren bis es klappt. */
            private fun offline(v: WebView) {
                v.loadDataWithBaseURL(null, offlinePage(cfg.server), "text/html", "utf-8", null)
                // The retry is bound to this view. After a swap the identity check fails, and
                // replace has already removed the callback. Each new failure schedules the next
                // attempt, giving one try every RETRY_MS.
                handler.postDelayed({ if (web === v) v.loadUrl(url) }, RETRY_MS)
            }
        }
        if (player) enterFullscreen() else exitFullscreen()
        v.loadUrl(url)
        replace(v)
        // This must follow replace, which clears all callbacks, so exactly one watchdog chain runs
        // for the new player.
        if (player) handler.postDelayed(watchdog, WATCHDOG_MS)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun newWebView(): WebView {
        val v = WebView(this)
        v.setBackgroundColor(0xFF0B0C0F.toInt())
        v.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Lets media start without a tap, which a display running unattended needs.
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
            allowFileAccess = false
            // Appends RenreLor-Android/ and the versionName to the default agent string. A null
            // versionName leaves the suffix empty.
            userAgentString = "$userAgentString RenreLor-Android/${packageManager.getPackageInfo(packageName, 0).versionName ?: ""}"
        }
        v.isFocusable = true
        v.isFocusableInTouchMode = true
        // Debugging of web contents is on only when the installed app carries the debuggable flag.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        return v
    }

    private fun replace(v: WebView) {
        // Cancels watchdog runs, offline retries and queued restarts tied to the old view. Callers
        // that need the watchdog post it again afterwards.
        handler.removeCallbacksAndMessages(null)
        // The old view is detached from the layout before it is destroyed.
        web?.let { root.removeView(it); it.destroy() }
        web = v
        root.addView(v, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Focus moves to the new view so that key events, such as from a remote, reach the page.
        v.requestFocus()
    }

    private fun offlinePage(server: String) = """
        <html><head><meta name="viewport" content="width=device-width,initial-scale=1"></head>
        <body style="margin:0;height:100vh;background:#0B0C0F;color:#ECEDEF;font-family:sans-serif;display:flex;align-items:center;justify-content:center;text-align:center">
        <div><div style="width:14px;height:14px;border-radius:50%;background:#F5B544;margin:0 auto 18px"></div>
        <div style="font-size:4vmin;font-weight:600">Server nicht erreichbar</div>
        <div style="font-size:2.4vmin;color:#A0A6B1;margin-top:10px">${Html.escapeHtml(server)} – neuer Versuch in ${RETRY_MS / 1000} Sekunden</div></div>
        </body></html>""".trimIndent()

    // --- Vollbild ---

    private fun enterFullscreen() {
        // Keeps the screen awake only while the player is shown; exitFullscreen clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
            val controller = window.insetsController
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars())
                // A swipe reveals the bars only for a moment, and they hide again on their own.
                controller.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Before API 30, sticky immersive flags hide the bars, and the layout flags let
            // content extend under them.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        // Padding im Insets-Listener neu berechnen lassen.
        root.requestApplyInsets()
    }

    private fun exitFullscreen() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= 30) {
            val controller = window.insetsController
            if (controller != null) {
                controller.show(WindowInsets.Type.systemBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = 0
        }
        root.requestApplyInsets()
    }

    /** Der Player bleibt bis in die letzte Ecke gefüllt; die Einrichtung darf nicht
     *  unter System-Leisten oder Tastatur rutschen. */
    private fun applyInsets() {
        // In player mode all padding is dropped. Otherwise padding follows the system bars, and
        // from API 30 also the keyboard. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener { v, ins ->
            if (player) v.setPadding(0, 0, 0, 0)
            else if (Build.VERSION.SDK_INT >= 30) {
                val b = ins.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
                v.setPadding(b.left, b.top, b.right, b.bottom)
            } else {
                @Suppress("DEPRECATION")
                v.setPadding(
                    ins.systemWindowInsetLeft, ins.systemWindowInsetTop,
                    ins.systemWindowInsetRight, ins.systemWindowInsetBottom
                )
            }
            ins
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Nach Fokusverlust (z. B. durch System-Dialoge) das Vollbild für den
        // Player wiederherstellen.
        if (hasFocus && player) enterFullscreen()
    }

    /**
     * Im Player öffnet erst dreimaliges schnelles "Zurück" (jeweils innerhalb von
     * 2 Sekunden) die Einrichtung; davor zeigt ein Hinweis die verbleibende Anzahl.
     * Außerhalb des Players navigiert "Zurück" im WebView.
     */
    @Deprecated("Back handling for API 22+ without AndroidX")
    override fun onBackPressed() {
        val v = web
        if (!player) {
            if (v != null && v.canGoBack()) v.goBack() else super.onBackPressed()
            return
        }
        val now = System.currentTimeMillis()
        // Example: presses at 0 s, 1.5 s and 3 s count 1, 2 and 3 because each gap is under 2 s,
        // and the third opens setup. A gap of 2 s or more restarts the count at 1.
        backPresses = if (now - lastBack < 2_000) backPresses + 1 else 1
        lastBack = now
        if (backPresses >= 3) {
            backPresses = 0
            showSetup(autoStart = false)
        } else {
            // Shows 2 after the first press and 1 after the second.
            Toast.makeText(this, "Noch ${3 - backPresses}× „Zurück“ für die Einstellungen", Toast.LENGTH_SHORT).show()
        }
    }

    /** Menü-Taste der Fernbedienung als direkter Weg zur Einrichtung. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Outside the player the menu key keeps its default handling.
        if (player && keyCode == KeyEvent.KEYCODE_MENU) {
            showSetup(autoStart = false)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // Callbacks are removed first so no retry or restart touches the destroyed view.
        handler.removeCallbacksAndMessages(null)
        web?.destroy()
        super.onDestroy()
    }

    /** Schnittstelle für die lokale Einrichtungsseite (file://). */
    private inner class Bridge {
        /**
         * Reads the stored values afresh on each call, so the page sees what save last wrote.
         */
        @JavascriptInterface fun config(): String = Config.load(this@MainActivity).toJson().toString()
        @JavascriptInterface fun isTv(): Boolean =
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        @JavascriptInterface fun version(): String =
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""

        /** Gibt eine Fehlermeldung zurück, "" bei Erfolg. */
        @JavascriptInterface fun save(server: String, mode: String, autostart: Boolean): String {
            val url = server.trim().trimEnd('/')
            val uri = Uri.parse(url)
            // Only http or https with a non-blank host passes. Any other input returns the German
            // message as the error.
            if ((uri.scheme != "https" && uri.scheme != "http") || uri.host.isNullOrBlank()) {
                return "Bitte eine gültige Adresse eingeben, z. B. https://signage.example"
            }
            // Any mode other than exactly "player" is saved as admin, and autostart is kept only
            // together with player mode.
            val cfg = Config(url, if (mode == Config.MODE_PLAYER) Config.MODE_PLAYER else Config.MODE_ADMIN,
                autostart && mode == Config.MODE_PLAYER)
            // Saving runs on the calling bridge thread; only the permission prompt and the view
            // switch are posted.
            cfg.save(this@MainActivity)
            // Bridge-Aufrufe kommen nicht vom Hauptthread; Dialoge und WebView
            // gehören dem Hauptthread.
            handler.post {
                if (cfg.autostart) askForBackgroundStart()
                start(cfg)
            }
            // An empty string means success, and the view switch follows later on the main thread.
            return ""
        }
    }

    /** Schnittstelle für den Web-Player des Servers. */
    private inner class PlayerBridge {
        /** Lebenszeichen des Web-Players für den Watchdog. */
        @JavascriptInterface fun alive() { lastAlive = System.currentTimeMillis() }

        /** Player mit der aktuellen Konfiguration neu laden. */
        @JavascriptInterface fun restart() {
            // Posted to the main thread. It does nothing before start has set a config.
            handler.post { config?.let { start(it) } }
        }

        /** App-Kennung und -Version für den Web-Player. */
        @JavascriptInterface fun info(): String = JSONObject()
            .put("app", "android")
            .put("appVersion", packageManager.getPackageInfo(packageName, 0).versionName ?: "")
            .toString()
    }
}
