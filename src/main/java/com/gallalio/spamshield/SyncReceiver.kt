package com.gallalio.spamshield

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/** Periodic blocklist sync + event flush via inexact repeating alarm (6h). */
class SyncReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Network work is handed to the executor so onReceive returns promptly;
        // goAsync keeps the broadcast (and the process) alive until it is done.
        val pending = goAsync()
        Api.executor.execute {
            try {
                Api.syncBlocklist(context)
                Api.flushEvents(context)
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        fun schedule(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so calling
            // schedule again replaces the existing alarm.
            val pi = PendingIntent.getBroadcast(
                context, 0, Intent(context, SyncReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val sixHours = 6 * AlarmManager.INTERVAL_HOUR
            am.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                sixHours,
                pi
            )
        }
    }
}
