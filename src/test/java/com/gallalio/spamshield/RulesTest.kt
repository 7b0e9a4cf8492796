/*
 * Checks the shared helpers directly, without a server: Numbers.normalize, the verdict cache in
 * Prefs, and the size caps of the event logs. The cache test writes raw entries into the
 * spamshield preferences as verdict|timestamp under v: plus the number, so that ages can be set
 * without waiting.
 */
package com.gallalio.spamshield

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under both screeners: number forms, verdict lifetimes, the capped event log. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun normalizeGivesOneFormPerNumber() {
        // Ten digits gain +1, eleven digits starting with 1 gain +, and an explicit + is kept;
        // short codes and star codes stay as typed without separators, and blank input gives null.
        assertEquals("+15551234567", Numbers.normalize("(555) 123-4567"))
        assertEquals("+15551234567", Numbers.normalize("1-555-123-4567"))
        assertEquals("+442079460958", Numbers.normalize("+44 20 7946 0958"))
        assertEquals("7234", Numbers.normalize("72-34"))
        assertEquals("*67", Numbers.normalize("*67"))
        assertNull(Numbers.normalize("  "))
    }

    @Test fun spamVerdictsLastSevenDaysAndHamOneDay() {
        val hour = 3600_000L
        fun cachedAgo(verdict: String, hours: Long): String? {
            app.getSharedPreferences("spamshield", 0).edit()
                .putString("v:+15550001111", "$verdict|${System.currentTimeMillis() - hours * hour}").commit()
            return Prefs.cachedVerdict(app, "+15550001111")
        }
        // Spam lasts 7 days, or 168 hours: 167 hours hits and 169 misses. Ham lasts a day: 23
        // hours hits and 25 misses.
        assertEquals("spam", cachedAgo("spam", 30))
        assertEquals("spam", cachedAgo("spam", 7 * 24 - 1))
        assertNull(cachedAgo("spam", 7 * 24 + 1))
        assertEquals("ham", cachedAgo("ham", 23))
        assertNull(cachedAgo("ham", 25))
    }

    @Test fun theEventLogKeepsTheNewest50RecentAnd100Pending() {
        // Adds 101 events whose numbers end 1000 through 1100.
        repeat(101) { Prefs.addEvent(app, "call", "+1555000${1000 + it}", "blocked", "blocklist", "") }
        val recent = Prefs.recentEvents(app)
        val pending = Prefs.pendingEvents(app)
        assertEquals(50, recent.length())
        assertEquals(100, pending.length())
        // Both logs are oldest first and drop from the front: recent keeps 1051 to 1100, and
        // pending keeps 1001 to 1100, so only 1000 is lost from pending.
        assertEquals("+15550001051", recent.getJSONObject(0).getString("number"))
        assertEquals("+15550001001", pending.getJSONObject(0).getString("number"))
        assertEquals("+15550001100", pending.getJSONObject(99).getString("number"))
    }
}
