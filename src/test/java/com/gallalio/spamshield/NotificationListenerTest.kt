/*
 * Feeds messaging notifications to ShieldNotificationListener as the system would: each one is
 * added to the shadow's active set, passed to onNotificationPosted, and counted as kept if it is
 * still active after drain. The server checks text from unknown senders, and checks() counts those
 * requests, so a test can show when the app answered from its verdict cache or blocklist instead.
 * Senders are written in local form and expected back as +15550003333 in events and cache keys.
 */
package com.gallalio.spamshield

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SpamServer

/** Job 9: messaging notifications posted to the listener as Android posts them. */
@RunWith(RobolectricTestRunner::class)
class NotificationListenerTest {
    private val server = SpamServer(listOf(PAIR_CODE)).also(::pairWith)
    /**
     * A single listener instance per test; its shadow holds the active notifications that shown()
     * inspects.
     */
    private val listener = Robolectric.setupService(ShieldNotificationListener::class.java)
    private val sender = "+15550003333"
    /**
     * Holds both a link and the word won, so the server's rules file it under prize.
     */
    private val scam = "You won a \$500 gift card! Claim it at https://prize.example/claim"
    /**
     * Each posted notification gets a new id and so a new key, unless a test reposts the same
     * object.
     */
    private var nextId = 1

    @After fun stop() = server.stop()

    private fun notification(from: String, text: String) = NotificationCompat.Builder(app, "sms")
        .setSmallIcon(android.R.drawable.sym_action_chat).setContentTitle(from).setContentText(text)

    /**
     * Defaults to the messaging package; passing another package lets a test show that other apps
     * are ignored.
     */
    private fun posted(n: Notification, pkg: String = "com.google.android.apps.messaging") =
        StatusBarNotification(pkg, pkg, nextId++, null, 0, 0, n, Process.myUserHandle(), null, 0L)

    /** Posts [sbn] and says whether it is still shown once the listener is done. */
    private fun shown(sbn: StatusBarNotification): Boolean {
        shadowOf(listener).addActiveNotification(sbn)
        listener.onNotificationPosted(sbn)
        drain()
        // Cancelling removes the key from the active set, so false means the listener cancelled
        // the notification.
        return listener.activeNotifications.any { it.key == sbn.key }
    }
    private fun shown(n: Notification) = shown(posted(n))
    private fun shown(text: String, from: String = "+1 (555) 000-3333") = shown(notification(from, text).build())
    private fun checks() = server.calls.count { it == "POST /api/check/text" }
    private fun lastEvent() = Prefs.recentEvents(app).let { it.getJSONObject(it.length() - 1) }

    @Test fun aScamFromAnUnknownNumberIsCancelledRecordedAndCached() {
        // The first text from an unknown number goes to the server, which blocks it; the event
        // keeps the full text as its preview.
        assertEquals(false, shown(scam))
        assertEquals(listOf("text", sender, "blocked", "prize", scam),
            listOf("kind", "number", "action", "reason", "textPreview").map { lastEvent().getString(it) })
        assertEquals("spam", Prefs.cachedVerdict(app, sender))
        assertEquals(listOf(sender), server.events.map { it.getString("number") })
        // The cached spam verdict cancels even a harmless follow-up without a second server check.
        assertEquals(false, shown("Hi again"))
        assertEquals(1, checks())
    }

    @Test fun aCleanTextStaysAndCachesHam() {
        assertEquals(true, shown("See you at six?"))
        assertEquals("ham", Prefs.cachedVerdict(app, sender))
        assertEquals(0, Prefs.recentEvents(app).length())
        // Once the sender is cached as ham, even the scam text stays and the server is not asked
        // again.
        assertEquals(true, shown(scam))
        assertEquals(1, checks())
    }

    @Test fun aNumberOnTheBlockedListIsCancelledAtOnce() {
        server.blocked += sender
        Api.syncBlocklist(app)
        // A sender on the blocked list is cancelled without any server check.
        assertEquals(false, shown("See you at six?"))
        assertEquals("blocklist", lastEvent().getString("reason"))
        assertEquals(0, checks())
    }

    @Test fun otherAppsNamesSummariesRepeatsAndTextsOffAreLeftAlone() {
        server.blocked += sender
        Api.syncBlocklist(app)
        // Each of these stays shown: another app's package, a sender given as a name rather than a
        // number, a group summary, an ongoing notification, and any text while text screening is
        // off.
        assertEquals(true, shown(posted(notification(sender, scam).build(), "com.example.chat")))
        assertEquals(true, shown(scam, from = "Mom"))
        assertEquals(true, shown(notification(sender, scam).setGroup("g").setGroupSummary(true).build()))
        assertEquals(true, shown(notification(sender, scam).setOngoing(true).build()))
        Prefs.setTextsEnabled(app, false)
        assertEquals(true, shown(scam))
        Prefs.setTextsEnabled(app, true)

        // The same notification posted twice is cancelled the first time and left alone the
        // second.
        val once = posted(notification(sender, scam).build())
        assertEquals(false, shown(once))
        assertEquals(true, shown(once))
        // The sender is on the blocked list throughout, so none of these cases reaches the server.
        assertEquals(0, checks())
    }
}
