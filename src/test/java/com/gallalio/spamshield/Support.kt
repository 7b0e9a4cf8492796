package com.gallalio.spamshield

import android.app.Application
import android.os.Looper
import java.net.InetAddress
import java.net.ServerSocket
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.SpamServer

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs what the app queued on Api.executor, then what that posted back to the main thread. */
fun drain() = repeat(3) {
    Api.executor.submit {}.get()
    shadowOf(Looper.getMainLooper()).idle()
}

/** An address on this machine where nothing listens. */
fun deadUrl() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { "http://localhost:${it.localPort}" }

/** Pairs the app with [server] through the app's own client. */
fun pairWith(server: SpamServer) {
    Prefs.setToken(app, Api.pair(app, server.url, PAIR_CODE))
}

const val PAIR_CODE = "PAIR2345"
