package com.gallalio.spamshield

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat

/**
 * Listens for posted notifications; when a messaging app posts an incoming
 * message from an unknown sender, asks the backend if it's spam and, if so,
 * cancels the notification.
 *
 * ALLOW fast path: contacts, user-allowlisted and non-numeric senders
 * are never classified; unresolved/transient results leave the notification alone.
 */
class ShieldNotificationListener : NotificationListenerService() {

    // Messaging package names to watch.
    private val messagingApps = setOf(
        "com.google.android.apps.messaging",   // Google Messages
        "com.samsung.android.messaging",
        "com.android.mms"
    )

    // dedupe: (notificationKey|hash) -> seen
    private val seen = object : LinkedHashMap<String, Boolean>(64, 0.75f, true) {
        // Access order plus this cap keeps at most the 64 most recently touched keys, so memory
        // stays bounded while repeated reposts are still caught.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>): Boolean = size > 64
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName !in messagingApps) return
        // Ongoing notifications and group summaries are skipped so only individual message
        // notifications are examined.
        if (sbn.isOngoing || (sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY) != 0) return
        if (!Prefs.textsEnabled(this) || Prefs.token(this) == null) return

        val extras = sbn.notification.extras
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(sbn.notification)
        val latest = style?.messages?.lastOrNull()
        // Prefers the newest MessagingStyle message, then big text, then plain text; with none of
        // them there is nothing to classify.
        val text = latest?.text?.toString()
            ?: extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
            ?: extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
            ?: return

        val senderRaw = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
            ?: latest?.person?.name?.toString()
            ?: return
        val number = Numbers.normalize(senderRaw) ?: return // name-only sender => skip (ALLOW)
        if (text.isBlank()) return

        // ALLOW fast paths
        if (number.startsWith("+") || number.all { it.isDigit() }) {
            if (Numbers.isContact(this, number)) return
        } else return // non-individual sender => skip

        // The key combines the notification key with a hash of sender and text, so an update with
        // new text on the same notification is checked again.
        val dedupeKey = "${sbn.key}|${(senderRaw + text).hashCode()}"
        synchronized(seen) {
            if (seen.containsKey(dedupeKey)) return
            seen[dedupeKey] = true
        }

        if (number in Prefs.allowedSet(this)) return
        val preview = text.take(160)
        // Definite blocklist hit => cancel notification + log.
        if (number in Prefs.blockedSet(this)) {
            cancelNotification(sbn.key)
            record(number, "blocklist", preview)
            return
        }
        // Verdict cache.
        val cached = Prefs.cachedVerdict(this, number)
        // A cached spam verdict is logged under "blocklist" rather than the backend's original
        // reason.
        if (cached == "spam") { cancelNotification(sbn.key); record(number, "blocklist", preview); return }
        if (cached == "ham") return

        // The backend check runs off the callback thread; the notification stays visible until a
        // block verdict arrives.
        Api.executor.execute {
            val (block, reason) = Api.checkText(this, number, text)
            if (block) {
                Prefs.cacheVerdict(this, number, "spam")
                cancelNotification(sbn.key)
                record(number, reason.ifEmpty { "spam" }, preview)
            } else if (reason != "timeout" && reason != "error") {
                Prefs.cacheVerdict(this, number, "ham")
            }
        }
    }

    private fun record(number: String, reason: String, preview: String) {
        Prefs.addEvent(this, "text", number, "blocked", reason, preview)
        // This runs synchronously and, on the backend path, on the executor thread.
        Api.flushEvents(this)
    }
}
