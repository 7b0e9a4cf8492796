/*
 * Launches MainActivity through Robolectric's full lifecycle against a local SpamServer, then
 * checks each screen job by reading views, prefs and the server's records. The server is built
 * with one pairing code and its URL is stored in prefs, but a test starts paired only if it calls
 * pairWith. Helpers type a code and press pair, click views by id, and press the positive button
 * of the latest dialog, each followed by drain so that Api.executor work and its main-thread posts
 * finish before the assertions. Shadows record the intents started for the role, settings,
 * permission and battery screens.
 */
package com.gallalio.spamshield

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.DialogInterface
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.SpamServer

/** Jobs 1 to 7: the one screen, launched as Android launches it, against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Unlike the other test classes, this one does not pair here, so a launch without pairWith
     * opens on the pairing form.
     */
    private val server = SpamServer(listOf(PAIR_CODE)).also { Prefs.setServerUrl(app, it.url) }
    private val spammer = "+15550001111"

    @After fun stop() = server.stop()

    /**
     * setup drives create, start and resume, so the views reflect prefs as they are at launch.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Only the most recently shown dialog is reachable, so confirm must follow the click that
     * opens it.
     */
    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        drain()
    }
    /**
     * The code is typed exactly as given, spaces and case included, so trimming and case handling
     * are left to the activity.
     */
    private fun pair(code: String): MainActivity = launch().apply {
        findViewById<EditText>(R.id.codeInput).setText(code)
        click(R.id.pairBtn)
        drain()
    }

    @Test fun unpairedOpensOnThePairingFormAndAShortCodeSendsNothing() {
        // " ab1 " trims to three characters, fewer than the eight required, so the activity
        // refuses it without a network call, as the empty server.calls shows.
        val a = pair(" ab1 ")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.pairView).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.mainView).visibility)
        assertEquals("Enter the 8-character code from your dashboard", a.text(R.id.pairError))
        assertEquals(emptyList<String>(), server.calls)
    }

    @Test fun pairingStoresTheTokenSyncsSchedulesAndShowsTheMainView() {
        server.blocked += spammer
        // The server removes codes by exact match, so this lowercase, space-padded input pairs
        // only if the activity trims and uppercases it to PAIR2345 before sending.
        val a = pair(" ${PAIR_CODE.lowercase()} ")
        assertNotNull(Prefs.token(app))
        assertEquals(setOf(spammer), Prefs.blockedSet(app))
        // A pending alarm in the AlarmManager shadow shows that the periodic sync was scheduled.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.mainView).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.pairView).visibility)
    }

    @Test fun aRefusedCodeShowsTheServersErrorAndStaysOnTheForm() {
        // The server answers 403 with this text and the form shows it verbatim; the pair button is
        // enabled again afterwards.
        val a = pair("WRONG123")
        assertEquals("Unknown or already used code", a.text(R.id.pairError))
        assertNull(Prefs.token(app))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.pairView).visibility)
        assertTrue(a.findViewById<Button>(R.id.pairBtn).isEnabled)
    }

    @Test fun mainViewAsksForEachPermissionAndTurnsProtectedWhenAllAreGranted() {
        pairWith(server)
        val a = launch()
        val rows = a.findViewById<LinearLayout>(R.id.permList)
        // Each permission row holds a label and, while that permission is missing, a button at
        // index 1; once the permission is granted the safe cast yields null.
        fun grant(i: Int) = (rows.getChildAt(i) as ViewGroup).getChildAt(1) as? Button
        // The four rows, in the order the clicks below rely on: call screening role, notification
        // access, contacts, battery optimization.
        assertEquals(listOf("Grant", "Grant", "Grant", "Grant"), (0..3).map { grant(it)?.text.toString() })
        assertEquals(4, rows.childCount)
        assertEquals("Finish setup below", a.text(R.id.statusText))
        assertEquals("Nothing blocked yet.", (a.findViewById<LinearLayout>(R.id.recentList).getChildAt(0) as TextView).text)

        val shadow = shadowOf(a)
        grant(0)!!.performClick()
        // The role request is started for a result, and its intent is kept so that result can be
        // delivered back later.
        val roleRequest = shadow.nextStartedActivityForResult.intent
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, roleRequest.action)
        grant(1)!!.performClick()
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadow.nextStartedActivity.action)
        grant(2)!!.performClick()
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), shadow.lastRequestedPermission.requestedPermissions.toList())
        grant(3)!!.performClick()
        val battery = shadow.nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:${app.packageName}", battery.dataString)

        // Grants all four through the shadows; delivering the role result then makes the activity
        // recheck, so the status and rows update without a relaunch.
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, ShieldNotificationListener::class.java).flattenToString())
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadow.receiveResult(roleRequest, Activity.RESULT_OK, null)
        assertEquals(app.getString(R.string.status_protected), a.text(R.id.statusText))
        assertEquals(listOf(null, null, null, null), (0..3).map { grant(it) })
    }

    @Test fun togglesAreSavedAndReadBack() {
        pairWith(server)
        val a = launch()
        // Both switches start on; one click each turns them off, and the change is saved at once.
        a.click(R.id.callsToggle)
        a.click(R.id.textsToggle)
        assertFalse(Prefs.callsEnabled(app))
        assertFalse(Prefs.textsEnabled(app))
        // A second launch reads the saved values back into the switches.
        val b = launch()
        assertFalse(b.findViewById<Switch>(R.id.callsToggle).isChecked)
        assertFalse(b.findViewById<Switch>(R.id.textsToggle).isChecked)
    }

    @Test fun syncNowStoresTheListsFlushesEventsAndKeepsTheCacheOn304() {
        pairWith(server)
        server.blocked += spammer
        server.allowed += "+15550002222"
        val a = launch()
        // Settles any work queued by the launch before the event is added, so the event is flushed
        // by the button press.
        drain()
        Prefs.addEvent(app, "call", spammer, "blocked", "blocklist", "")
        a.click(R.id.syncBtn)
        drain()
        // The server's version counter 1 is stored as v1, which the next sync sends back to the
        // server.
        assertEquals("v1", Prefs.blocklistVersion(app))
        assertEquals(setOf(spammer), Prefs.blockedSet(app))
        assertEquals(setOf("+15550002222"), Prefs.allowedSet(app))
        assertEquals(listOf(spammer), server.events.map { it.getString("number") })
        assertEquals(0, Prefs.pendingEvents(app).length())
        assertEquals("Synced", ShadowToast.getTextOfLatestToast())

        // Rewrites the local lists under the same version. The server then answers 304 to v1, and
        // the app must keep this local blocked list rather than clear it.
        Prefs.saveBlocklist(app, "v1", emptyList(), listOf("+15559990000"))
        a.click(R.id.syncBtn)
        drain()
        assertEquals(setOf("+15559990000"), Prefs.blockedSet(app))
    }

    @Test fun unpairClearsPrefsAndShowsThePairingForm() {
        pairWith(server)
        // Calls set off before unpairing must read on again after it, so unpairing resets settings
        // as well as the token.
        Prefs.setCallsEnabled(app, false)
        val a = launch()
        a.click(R.id.unpairBtn)
        confirm()
        assertNull(Prefs.token(app))
        assertTrue(Prefs.callsEnabled(app))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.pairView).visibility)
    }

    @Test fun notSpamReportsTheNumberWhichComesBackAllowed() {
        pairWith(server)
        server.blocked += spammer
        // The blocked event fills the first row of the recent list, and clicking that row opens
        // the not-spam dialog.
        Prefs.addEvent(app, "call", spammer, "blocked", "blocklist", "")
        val a = launch()
        drain()
        a.findViewById<LinearLayout>(R.id.recentList).getChildAt(0).performClick()
        confirm()
        // The report moves the number from the server's blocked set to its allowed set and bumps
        // the version; the app's local lists, verdict cache and toast are expected to follow.
        assertEquals(setOf(spammer), server.allowed)
        assertEquals(setOf(spammer), Prefs.allowedSet(app))
        assertEquals(emptySet<String>(), Prefs.blockedSet(app))
        assertEquals("ham", Prefs.cachedVerdict(app, spammer))
        assertEquals("$spammer allowed", ShadowToast.getTextOfLatestToast())
    }
}
