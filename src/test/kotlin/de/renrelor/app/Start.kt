/*
 * Der Start (README), kein Test: startet die App unter Robolectric wie Android und druckt die Seite,
 * die MainActivity zeigt. Mit -Dserver=… (-Dmode=player, -Dautostart=true) speichert er zuerst
 * über die Bridge der Einrichtungsseite, wie ihr Skript es tut.
 */
package de.renrelor.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun run() {
        val activity = launch().get()
        println("Seite: ${activity.web.url}")
        val server = System.getProperty("server") ?: return
        val answer = activity.save(server, System.getProperty("mode", Config.MODE_ADMIN),
            System.getProperty("autostart") == "true")
        println("save: \"$answer\"")
        println("Seite: ${activity.web.url}")
    }
}
