/*
 * Launches MainActivity after a boot broadcast, but only when the stored Config has a non-blank
 * server, player mode and autostart switched on. A device that was never set up stays idle.
 */
package de.renrelor.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Startet die App (und damit den Player) nach einem Geräteneustart –
 * sofern ein Server konfiguriert ist, der Player-Modus gewählt und der Autostart an ist.
 */
class BootReceiver : BroadcastReceiver() {
    private companion object {
        /**
         * The standard boot action and two quick-boot actions are accepted. Any other action makes
         * onReceive return at once.
         */
        private val BOOT_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON"
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in BOOT_ACTIONS) return
        val cfg = Config.load(context)
        if (cfg.server.isNotBlank() && cfg.mode == Config.MODE_PLAYER && cfg.autostart) {
            // A receiver has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to start an
            // activity from here.
            context.startActivity(
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
