package com.gallalio.spamshield

import android.telecom.Call
import android.telecom.CallScreeningService
import java.util.concurrent.TimeUnit

/**
 * Runs for every incoming call. Default ALLOW: a call is only blocked on a
 * definite blocklist hit or a backend verdict within the timeout budget.
 * If anything is unknown/slow/down, the call rings through.
 */
class ShieldCallScreeningService : CallScreeningService() {

    override fun onScreenCall(callDetails: Call.Details) {
        // Outgoing calls are answered with an allow response straight away so they are never
        // blocked.
        if (callDetails.callDirection != Call.Details.DIRECTION_INCOMING) {
            respond(callDetails, block = false)
            return
        }
        val raw = callDetails.handle?.schemeSpecificPart
        val number = Numbers.normalize(raw)

        // Hard guards that always allow: disabled, unpaired, unparseable, contacts.
        if (!Prefs.callsEnabled(this) || Prefs.token(this) == null || number == null ||
            Numbers.isContact(this, number) || Prefs.allowedSet(this).contains(number)
        ) {
            respond(callDetails, block = false)
            return
        }
        // Definite local hit — instant, offline-safe.
        if (Prefs.blockedSet(this).contains(number)) {
            respond(callDetails, block = true)
            log(number, "blocked", "blocklist")
            return
        }
        // Ask the backend, but never hang past ~1.5s.
        val future = Api.executor.submit<Pair<Boolean, String>> { Api.checkCall(this, number, budgetMs = 1400) }
        val (block, reason) = try {
            future.get(1500, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            // On timeout or any failure the task is interrupted and the call is allowed, logged
            // with reason "timeout".
            future.cancel(true)
            false to "timeout"
        }
        respond(callDetails, block)
        // Calls that ring through are logged only when the backend timed out; a plain allow
        // verdict leaves no event.
        if (block) log(number, "blocked", reason)
        else if (reason == "timeout") log(number, "allowed", "timeout")
    }

    private fun respond(details: Call.Details, block: Boolean) {
        val b = CallResponse.Builder()
        if (block) {
            // A blocked call is both disallowed and rejected, and no missed-call notification is
            // shown.
            b.setDisallowCall(true).setRejectCall(true).setSkipNotification(true)
        }
        respondToCall(details, b.build())
    }

    private fun log(number: String, action: String, reason: String) {
        Prefs.addEvent(this, "call", number, action, reason, "")
        Api.executor.execute { Api.flushEvents(this) } // opportunistic
    }
}
