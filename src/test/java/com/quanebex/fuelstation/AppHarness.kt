/*
 * Base class for the app's Robolectric UI tests. launch starts MainActivity with the chosen
 * Bluetooth and permission state, and the helpers find, tap and wait on Compose nodes by text.
 * Time only moves when a test calls idle, which steps the main looper and Compose's clock
 * together. tap, openTab and join all idle afterwards, so the UI has settled before the next
 * assertion. call and until wait for coroutines and work on other threads. serve starts a local
 * HTTP server, which is stopped after each test.
 */
package com.quanebex.fuelstation

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quanebex.fuelstation.stubs.StandInStation
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as the launcher does, joins it to stand-in stations, and runs the clock. */
@RunWith(AndroidJUnit4::class)
abstract class AppHarness {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set by launch; reading scenario, activity or ble before launch throws, since they are
     * lateinit.
     */
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var activity: MainActivity
    val ble get() = activity.ble
    val app: Application = ApplicationProvider.getApplicationContext()
    private var server: HttpServer? = null

    fun launch(bluetoothOn: Boolean = true, granted: Boolean = true) {
        // Both are set before the activity is launched, so it starts in that state. When granted
        // is false, nothing is granted here.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
    }

    /** Lets [ms] pass on the main looper's clock and on Compose's (which runs the screens' coroutines). */
    fun idle(ms: Long = 0) {
        // Steps of at most 50 ms keep the looper and the Compose clock together, so 120 ms runs as
        // 50, 50 and 20. A zero still runs one zero-length step, which drains work already due.
        var left = ms
        do {
            val step = minOf(left, 50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            compose.mainClock.advanceTimeBy(step)
            compose.waitForIdle()
            left -= step
        } while (left > 0)
    }

    fun text(s: String) = compose.onNodeWithText(s, substring = true)
    fun tap(s: String) { text(s).performClick(); idle(300) }
    /**
     * Matches a node by its text and its Tab role, so a tab's label is not confused with a screen
     * title of the same word.
     */
    fun tab(s: String) = compose.onNode(hasText(s) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
    fun openTab(s: String) { tab(s).performClick(); idle(300) }

    /** Starts the app with [station] advertising and joins it from the picker. */
    fun join(station: StandInStation = StandInStation("Alpha", "00:11:22:33:44:01")): StandInStation {
        launch()
        station.advertise()
        idle(1300)
        tap(station.name)
        idle(500)
        return station
    }

    /** Runs a station call on the main thread, as a screen would, while the clock runs. */
    fun <T> call(block: suspend () -> T): T {
        var result: Result<T>? = null
        // The block runs on Dispatchers.Main, which the main looper drives, so it only progresses
        // while idle runs. Up to 100 × 100 ms of clock time is allowed. runCatching keeps any
        // exception so getOrThrow rethrows it here, and result!! throws if the block never
        // finished.
        CoroutineScope(Dispatchers.Main).launch { result = runCatching { block() } }
        repeat(100) { if (result == null) idle(100) }
        return result!!.getOrThrow()
    }

    fun shows(s: String) = compose.onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits until [done], also for work on other threads (downloads). */
    fun until(done: () -> Boolean) {
        // Unlike call, this counts wall time (10 s) and sleeps between steps, so threads outside
        // the looper, such as the HTTP server's, get to run.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            idle(50); Thread.sleep(10)
        }
    }

    /** Serves [body] at every path of an HTTP server on this machine; returns its base URL. */
    fun serve(body: ByteArray, onRequest: () -> Unit = {}): String {
        // Port 0 lets the system choose a free port, which is read back from the server's address
        // to build the URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { x ->
                x.sendResponseHeaders(200, body.size.toLong()); x.responseBody.use { it.write(body) }; onRequest()
            }
            start()
        }
        return "http://127.0.0.1:${server!!.address.port}/"
    }

    @After fun stopServer() { server?.stop(0) }
}
