/*
 * Holds the three persisted settings and moves them between SharedPreferences and JSON. load reads
 * them with defaults, save writes them through apply, and toJson hands them to the setup page's
 * bridge. MainActivity and BootReceiver compare mode against the MODE_ADMIN and MODE_PLAYER
 * constants.
 */
package de.renrelor.app

import android.content.Context
import org.json.JSONObject

/** Gespeicherte Konfiguration: Server-URL, Betriebsmodus und Autostart. */
data class Config(val server: String, val mode: String, val autostart: Boolean) {
    fun toJson(): JSONObject = JSONObject()
        .put("server", server)
        .put("mode", mode)
        .put("autostart", autostart)

    fun save(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("server", server)
            .putString("mode", mode)
            .putBoolean("autostart", autostart)
            .apply()
    }

    companion object {
        const val MODE_ADMIN = "admin"
        const val MODE_PLAYER = "player"
        private const val PREFS = "renrelor"

        /**
         * Missing keys fall back to a blank server, admin mode and autostart on. A blank server
         * sends MainActivity to the setup page and keeps BootReceiver idle.
         */
        fun load(ctx: Context): Config {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return Config(
                p.getString("server", "") ?: "",
                p.getString("mode", MODE_ADMIN) ?: MODE_ADMIN,
                p.getBoolean("autostart", true)
            )
        }
    }
}
