/* Gemeinsames für die Tests und den Start: die App so starten, wie Android sie startet, und ihre WebView lesen. */
package de.renrelor.app

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

val app get() = RuntimeEnvironment.getApplication()

/** Startet MainActivity mit dem Launcher-Intent aus dem Manifest. */
fun launch(setup: Boolean = false): ActivityController<MainActivity> {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    if (setup) intent.putExtra(MainActivity.EXTRA_SETUP, true)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

val Activity.web: WebView
    get() = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

/** Ruft eine Methode der Bridge `name` auf, wie das Skript der Seite es tut. */
fun WebView.call(name: String, method: String, vararg args: Any): Any? {
    val bridge = shadowOf(this).getJavascriptInterface(name)
    return bridge.javaClass.declaredMethods.first { it.name == method }
        .apply { isAccessible = true }.invoke(bridge, *args)
}

/** Speichert über die Bridge der Einrichtungsseite, wie ihr Skript es tut. */
fun MainActivity.save(address: String, mode: String, autostart: Boolean): Any? =
    web.call("RenreLorApp", "save", address, mode, autostart).also { idle() }

fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
