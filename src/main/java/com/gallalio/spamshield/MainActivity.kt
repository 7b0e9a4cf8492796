/*
 * Hosts the app's only screen, which switches between a pairing form and a main view depending on
 * whether Prefs holds a token. Pairing, syncing and reporting run on Api.executor and post back
 * with runOnUiThread, because views may only be touched on the UI thread. onResume calls refresh,
 * which redraws the toggles, a permissions checklist built by perms and a recent-blocks list read
 * from Prefs, and then starts a background sync. Tapping a blocked entry reports that number as
 * not spam and caches the verdict locally.
 */
package com.gallalio.spamshield

import android.Manifest
import android.app.AlertDialog
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<Button>(R.id.pairBtn).setOnClickListener { doPair() }

        // Sync and flush run off the UI thread in that order, and the toast is posted only after
        // both calls return.
        findViewById<Button>(R.id.syncBtn).setOnClickListener {
            Api.executor.execute {
                Api.syncBlocklist(this)
                Api.flushEvents(this)
                runOnUiThread { Toast.makeText(this, "Synced", Toast.LENGTH_SHORT).show() }
            }
        }

        findViewById<Button>(R.id.unpairBtn).setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage("Unpair this phone? Spam blocking stops until you pair again.")
                .setPositiveButton("Unpair") { _, _ ->
                    Prefs.clearAll(this)
                    // Clearing Prefs removes the token, so this refresh switches back to the
                    // pairing form.
                    refresh()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        findViewById<Switch>(R.id.callsToggle).setOnCheckedChangeListener { _, checked ->
            Prefs.setCallsEnabled(this, checked)
        }
        findViewById<Switch>(R.id.textsToggle).setOnCheckedChangeListener { _, checked ->
            Prefs.setTextsEnabled(this, checked)
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        // Being paired means only that a token is stored. When the token is null the method
        // returns after showing the pairing form, and the toggles, checklist and recent list keep
        // whatever they last showed.
        val paired = Prefs.token(this) != null
        findViewById<LinearLayout>(R.id.pairView).visibility = if (paired) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.mainView).visibility = if (paired) View.VISIBLE else View.GONE
        if (!paired) return

        // The toggle listeners set in onCreate stay attached, so setting isChecked here can fire
        // them, and they write the value just read back into Prefs.
        findViewById<Switch>(R.id.callsToggle).isChecked = Prefs.callsEnabled(this)
        findViewById<Switch>(R.id.textsToggle).isChecked = Prefs.textsEnabled(this)
        renderPermissions()
        renderRecent()
        // Background sync whenever we open the app.
        Api.executor.execute { Api.syncBlocklist(this); Api.flushEvents(this) }
    }

    // ---------- Pairing ----------

    private fun doPair() {
        // Input is trimmed and uppercased before the length check, so " abcd1234 " is accepted as
        // ABCD1234. Any other length shows the error and returns without a network call.
        val code = findViewById<TextView>(R.id.codeInput).text.toString().trim().uppercase()
        val err = findViewById<TextView>(R.id.pairError)
        err.visibility = View.GONE
        if (code.length != 8) {
            err.text = "Enter the 8-character code from your dashboard"
            err.visibility = View.VISIBLE
            return
        }
        // Disabling the button keeps a second pairing from starting while this one runs. The
        // finally block turns it back on whether pairing succeeded or threw.
        findViewById<Button>(R.id.pairBtn).isEnabled = false
        Api.executor.execute {
            try {
                val token = Api.pair(this, Prefs.serverUrl(this), code)
                // The token is stored before scheduling and syncing. Refresh reads the token to
                // choose which view to show, so the main view appears only after this line has
                // run.
                Prefs.setToken(this, token)
                SyncReceiver.schedule(this)
                Api.syncBlocklist(this)
                runOnUiThread { refresh() }
            } catch (e: Exception) {
                runOnUiThread {
                    // An exception without a message falls back to a generic text.
                    err.text = e.message ?: "Pairing failed"
                    err.visibility = View.VISIBLE
                }
            } finally {
                runOnUiThread { findViewById<Button>(R.id.pairBtn).isEnabled = true }
            }
        }
    }

    // ---------- Permissions checklist ----------

    private data class Perm(val label: Int, val granted: Boolean, val request: () -> Unit)

    /**
     * Builds a fresh snapshot on every call. Each entry pairs a label string resource with whether
     * that item is granted right now and the action that asks for it.
     */
    private fun perms(): List<Perm> {
        val roleManager = getSystemService(Context.ROLE_SERVICE) as RoleManager
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        return listOf(
            Perm(R.string.perm_screening, roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                // The role request returns through onActivityResult, and the contacts request
                // returns through onRequestPermissionsResult. Both handlers just redraw the
                // checklist.
                @Suppress("DEPRECATION")
                startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 1)
            },
            Perm(
                R.string.perm_notifications,
                NotificationManagerCompat.getEnabledListenerPackages(this).contains(packageName)
            ) {
                // Notification-listener access and battery exemption are granted in system
                // settings, which send nothing back here. Their rows update when returning to the
                // app triggers onResume and refresh.
                startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            },
            Perm(
                R.string.perm_contacts,
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) ==
                    PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 2)
            },
            Perm(R.string.perm_battery, powerManager.isIgnoringBatteryOptimizations(packageName)) {
                startActivity(
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName"))
                )
            },
        )
    }

    private fun renderPermissions() {
        val list = findViewById<LinearLayout>(R.id.permList)
        // Rows are rebuilt from scratch, so repeated calls never stack duplicates. Granted items
        // get a text marker, and the others get a Grant button wired to that item's request.
        list.removeAllViews()
        for (p in perms()) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 10, 0, 10)
            }
            val label = TextView(this).apply {
                text = getString(p.label)
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            row.addView(label)
            if (p.granted) {
                val ok = TextView(this).apply {
                    text = getString(R.string.granted)
                    setTextColor(0xFF4ADE80.toInt())
                    textSize = 18f
                }
                row.addView(ok)
            } else {
                val btn = Button(this).apply {
                    text = getString(R.string.grant)
                    setOnClickListener { p.request() }
                }
                row.addView(btn)
            }
            list.addView(row)
        }
        // The protected status shows only when all four items are granted. Otherwise the status
        // prompts the user to finish setup.
        val allOk = perms().all { it.granted }
        findViewById<TextView>(R.id.statusText).apply {
            text = if (allOk) getString(R.string.status_protected) else "Finish setup below"
            setTextColor(if (allOk) 0xFF4ADE80.toInt() else 0xFFECB84A.toInt())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is ignored, and any result re-reads every grant.
        renderPermissions()
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, perms, results)
        renderPermissions()
    }

    // ---------- Recent blocks + "Not spam" undo ----------

    private fun renderRecent() {
        val list = findViewById<LinearLayout>(R.id.recentList)
        list.removeAllViews()
        val events = Prefs.recentEvents(this)
        if (events.length() == 0) {
            list.addView(TextView(this).apply {
                text = "Nothing blocked yet."
                setTextColor(0xFF71717A.toInt())
                setPadding(0, 8, 0, 8)
            })
            return
        }
        val fmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        // Walks backward from the last stored event and looks at no more than 20 entries. With 25
        // events it visits indices 24 down to 5.
        for (i in events.length() - 1 downTo maxOf(0, events.length() - 20)) {
            val e = events.getJSONObject(i)
            // Only "blocked" entries become rows, so fewer than 20 rows can appear even when more
            // events exist.
            if (e.optString("action") != "blocked") continue
            val row = TextView(this).apply {
                val preview = e.optString("textPreview")
                // Each row shows number, kind and short date-time, with the saved text preview on
                // a second line when it is non-empty.
                text = "${e.optString("number")} · ${e.optString("kind")} · " +
                    fmt.format(Date(e.optLong("at"))) +
                    (if (preview.isNotEmpty()) "\n$preview" else "")
                setTextColor(0xFFFAFAFA.toInt())
                setPadding(0, 12, 0, 12)
                // Each row's listener holds its own event object, so the dialog uses that entry's
                // number.
                setOnClickListener { confirmNotSpam(e) }
            }
            list.addView(row)
        }
    }

    private fun confirmNotSpam(e: JSONObject) {
        val number = e.optString("number")
        AlertDialog.Builder(this)
            .setMessage("Always allow $number? They'll ring and buzz normally for you from now on.")
            .setPositiveButton("Not spam — allow") { _, _ ->
                Api.executor.execute {
                    // The report, a fresh blocklist sync and the local "ham" verdict run in this
                    // order on the background thread. The toast follows only after all three
                    // return.
                    Api.report(this, number, "not_spam")
                    Api.syncBlocklist(this)
                    Prefs.cacheVerdict(this, number, "ham")
                    runOnUiThread { Toast.makeText(this, "$number allowed", Toast.LENGTH_SHORT).show() }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
