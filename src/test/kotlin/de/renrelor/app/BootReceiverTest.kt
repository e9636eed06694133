/*
 * Checks which boot broadcasts start MainActivity under Robolectric. Each case saves a Config,
 * sends the broadcast and reads the next started activity.
 */
package de.renrelor.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    /**
     * Idles the main looper so the receiver runs, then returns the started activity, or null.
     */
    private fun boot(action: String = Intent.ACTION_BOOT_COMPLETED): Intent? {
        app.sendBroadcast(Intent(action))
        idle()
        return shadowOf(app).nextStartedActivity
    }

    @Test fun bootStartsOnlyAStoredPlayerWithAutostart() {
        // Each config lacks one of server, player mode or autostart, so none may start anything.
        for (cfg in listOf(Config("", "player", true), Config("https://s.example", "admin", true),
                Config("https://s.example", "player", false))) {
            cfg.save(app)
            assertNull(boot())
        }
        Config("https://s.example", "player", true).save(app)
        // The locked-boot action starts nothing even with a full config.
        assertNull(boot(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        val started = boot("android.intent.action.QUICKBOOT_POWERON")!!
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // Masks the flag, since starting an activity from a receiver needs a new task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
