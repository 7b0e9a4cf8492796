/*
 * Drives the app's call screening service the way telecom does. screen binds the service, wraps
 * its binder in the telecom screening interface, hands it a parcelable call, then idles the main
 * looper so the reply reaches a local adapter. Each test pairs the app with a fresh SpamServer
 * whose spam map marks one number as robocall. Blocklist tests first sync through
 * Api.syncBlocklist, then compare the response flags, the app's recent event log and the events
 * the server received, draining queued background work before those logs are read.
 */
package com.gallalio.spamshield

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.CallScreeningService.ParcelableCallResponse
import android.telecom.ParcelableCall
import com.android.internal.telecom.ICallScreeningAdapter
import com.android.internal.telecom.ICallScreeningService
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SpamServer

/** Job 8: the test plays telecom, binding the service and handing it a call. */
@RunWith(RobolectricTestRunner::class)
class CallScreeningTest {
    /**
     * Pairing happens as the field initializes, so every test starts with a stored token. The spam
     * map makes +15550003333 known to the server only, not to any synced list.
     */
    private val server = SpamServer(listOf(PAIR_CODE), mapOf("+15550003333" to "robocall"))
        .also(::pairWith)
    private val blocked = "+15550001111"

    /**
     * Stopping frees the loopback port; JUnit builds a new instance for each test, so each test
     * gets its own server.
     */
    @After fun stop() = server.stop()

    /** Telecom's answer; null, as telecom itself gives outgoing calls, also lets the call ring. */
    private fun screen(number: String, direction: Int = Call.Details.DIRECTION_INCOMING): ParcelableCallResponse? {
        // Each screening binds a newly created service instance.
        val service = Robolectric.setupService(ShieldCallScreeningService::class.java)
        val telecom = ICallScreeningService.Stub.asInterface(service.onBind(Intent(CallScreeningService.SERVICE_INTERFACE)))
        var response: ParcelableCallResponse? = null
        val adapter = object : ICallScreeningAdapter.Stub() {
            // response stays null if the service has not answered by the time the looper goes
            // idle; callers treat null as letting the call ring.
            override fun onScreeningResponse(callId: String, component: ComponentName, r: ParcelableCallResponse?) {
                response = r
            }
        }
        // The number goes into the tel: URI exactly as written, so a form like "(555) 000-1111"
        // reaches the service unnormalized.
        telecom.screenCall(adapter, ParcelableCall.ParcelableCallBuilder().setId("call1")
            .setHandle(Uri.fromParts("tel", number, null)).setCallDirection(direction)
            .setCannedSmsResponses(emptyList()).setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
            .createParcelableCall())
        // Idling runs whatever the service posted to the main thread, so by the return the adapter
        // has been called if it ever will be.
        shadowOf(Looper.getMainLooper()).idle()
        return response
    }

    /**
     * Flattens the recent-events JSON array, in array order, into "number action reason" strings
     * so a whole log can be compared in one assertion.
     */
    private fun events() = Prefs.recentEvents(app).let { e -> List(e.length()) { e.getJSONObject(it) } }
        .map { "${it.getString("number")} ${it.getString("action")} ${it.getString("reason")}" }

    /**
     * A null response counts as ringing, as does a response whose reject flag is false.
     */
    private fun assertRings(r: ParcelableCallResponse?) = assertFalse(r?.shouldRejectCall() ?: false)

    @Test fun aNumberOnTheSyncedBlocklistIsRejectedSilentlyAndLogged() {
        server.blocked += blocked
        Api.syncBlocklist(app)
        // The formatted number must match the synced +15550001111, so this also checks that the
        // service normalizes before the lookup.
        val r = screen("(555) 000-1111")!!
        // The event upload runs on Api.executor, so the server's count below is only settled after
        // draining.
        drain()
        assertTrue(r.shouldDisallowCall())
        assertTrue(r.shouldRejectCall())
        assertTrue(r.shouldSkipNotification())
        assertEquals(listOf("$blocked blocked blocklist"), events())
        assertEquals(1, server.events.size)
    }

    @Test fun theServerDecidesUnknownNumbers() {
        // +15550003333 is on no list, so this rejection comes from the server's spam map;
        // +15550004444 is unknown to the server and rings, and only the block is logged.
        assertTrue(screen("+1 555 000 3333")!!.shouldRejectCall())
        assertRings(screen("+15550004444"))
        assertEquals(listOf("+15550003333 blocked robocall"), events())
    }

    @Test fun withNoAnswerTheCallRingsWithinTheBudgetAndLogsATimeout() {
        // A socket that accepts connections into its backlog but never reads or replies, so the
        // request hangs until the app gives up on its own.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            Prefs.setServerUrl(app, "http://localhost:${silent.localPort}")
            val start = System.nanoTime()
            assertRings(screen("+15550004444"))
            // The whole screening, waiting included, must finish in under 2000 ms of wall time.
            assertTrue((System.nanoTime() - start) / 1_000_000 < 2000)
        }
        drain()
        // Running out of time is logged as an allowed call with reason timeout.
        assertEquals(listOf("+15550004444 allowed timeout"), events())
    }

    @Test fun outgoingDisabledUnpairedAndAllowlistedCallsRingThrough() {
        server.blocked += blocked
        Api.syncBlocklist(app)
        // An outgoing call rings even when the number is on the synced blocklist.
        assertRings(screen(blocked, Call.Details.DIRECTION_OUTGOING))
        // The number is now in both lists, and the allowed entry must win.
        Prefs.saveBlocklist(app, "local", listOf(blocked), listOf(blocked))
        assertRings(screen(blocked))
        Prefs.saveBlocklist(app, "local", emptyList(), listOf(blocked))
        // Back on the blocked list only, but with call screening switched off.
        Prefs.setCallsEnabled(app, false)
        assertRings(screen(blocked))
        Prefs.setCallsEnabled(app, true)
        // With no token the app counts as unpaired, so even a blocked number rings.
        Prefs.setToken(app, null)
        assertRings(screen(blocked))
        // None of the four ring-through cases writes an event.
        assertEquals(emptyList<String>(), events())
    }
}
