/*
 * Checks the periodic sync path and how Api behaves when the server is down or refuses. The alarm
 * test schedules SyncReceiver, fires its pending intent, and expects the receiver to have gone
 * async, finished its pending result, synced the blocklist and flushed the pending event. The
 * other tests call Api directly, switching the stored URL and token between the live server, an
 * unused port and a token the server never issued.
 */
package com.gallalio.spamshield

import android.app.AlarmManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SpamServer

/** Job 10 and the server rules every job rests on. */
@RunWith(RobolectricTestRunner::class)
class SyncReceiverTest {
    private val server = SpamServer(listOf(PAIR_CODE)).also(::pairWith)

    @After fun stop() = server.stop()

    @Test fun theSixHourAlarmSyncsAndFlushes() {
        server.blocked += "+15550001111"
        Prefs.addEvent(app, "call", "+15550001111", "blocked", "blocklist", "")
        SyncReceiver.schedule(app)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // Six hours in milliseconds, 21,600,000, on the elapsed-realtime clock, which does not
        // wake the device.
        assertEquals(6 * 60 * 60 * 1000L, alarm.interval)
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type)
        // Sending the operation delivers the broadcast, and drain then runs the receiver's
        // background work.
        alarm.operation!!.send()
        drain()
        val receiver = shadowOf(shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.filterIsInstance<SyncReceiver>().single())
        // goAsync was used and the original pending result has finished, so the broadcast is not
        // left open.
        assertTrue(receiver.wentAsync() && shadowOf(receiver.originalPendingResult).future.isDone)
        assertEquals(setOf("+15550001111"), Prefs.blockedSet(app))
        assertEquals(1, server.events.size)
        assertEquals(0, Prefs.pendingEvents(app).length())
    }

    @Test fun eventsStayPendingWhileTheServerIsDownOrRefuses() {
        val token = Prefs.token(app)
        Prefs.addEvent(app, "text", "+15550001111", "blocked", "prize", "You won")
        // The port deadUrl returns is already closed, so the connection is refused and the event
        // stays queued.
        Prefs.setServerUrl(app, deadUrl())
        Api.flushEvents(app)
        assertEquals(1, Prefs.pendingEvents(app).length())
        Prefs.setServerUrl(app, server.url)
        // The server answers 401 to a token it never issued, which also leaves the event pending.
        Prefs.setToken(app, "not-issued")
        Api.flushEvents(app)
        assertEquals(1, Prefs.pendingEvents(app).length())
        Prefs.setToken(app, token)
        Api.flushEvents(app)
        assertEquals(0, Prefs.pendingEvents(app).length())
        // The event reaches the server with its textPreview intact.
        assertEquals(listOf("You won"), server.events.map { it.getString("textPreview") })
    }

    @Test fun checksFailOpen() {
        Prefs.setToken(app, "not-issued")
        // Failed checks come back as not blocked, with a reason: a rejected token gives error, and
        // an unreachable server gives timeout.
        assertEquals(false to "error", Api.checkCall(app, "+15550001111", 1400))
        assertEquals(false to "error", Api.checkText(app, "+15550001111", "You won"))
        Prefs.setServerUrl(app, deadUrl())
        assertEquals(false to "timeout", Api.checkCall(app, "+15550001111", 1400))
        assertEquals(false to "timeout", Api.checkText(app, "+15550001111", "You won"))
    }
}
