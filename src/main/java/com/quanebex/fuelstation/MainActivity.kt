/*
 * Hosts the fuel station app's Compose UI in one activity and picks the screen to show from the
 * Bluetooth client's flows. MainActivity creates the FuelStationBle object and sets the content.
 * It starts the client only once the needed Bluetooth permissions are granted, either at once or
 * from the permission result callback. Root reads phase and state: a low-battery flag wins over
 * everything, a READY phase shows the five tabs, and any other phase shows the connect screen.
 * AppUpdater is called on create and again on each resume.
 */
package com.quanebex.fuelstation

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quanebex.fuelstation.ui.FillDrainScreen
import com.quanebex.fuelstation.ui.HelpButton
import com.quanebex.fuelstation.ui.HelpTopic
import com.quanebex.fuelstation.ui.ModelsScreen
import com.quanebex.fuelstation.ui.SetupScreen
import com.quanebex.fuelstation.ui.StationScreen

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent, so Root and the permission callback can use it.
     * Reading it before onCreate runs throws UninitializedPropertyAccessException.
     */
    lateinit var ble: FuelStationBle

    /**
     * From Android 12 (API 31), BLE scanning and connecting need BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT. Older versions need fine location permission to scan instead.
     */
    private val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must exist before setContent, because Root collects its flows during the first
        // composition.
        ble = FuelStationBle(this)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(Modifier.fillMaxSize()) { Root(ble) }
            }
        }
        // Only the permissions not yet granted are requested. When none are missing, the client
        // starts at once and no dialog appears.
        val missing = permissions.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) ble.start() else requestPermissions(missing.toTypedArray(), 1)
        AppUpdater.check(this)
    }

    /**
     * The activity-level permission callback is deprecated in favour of the Activity Result API,
     * so the warning is silenced here.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onRequestPermissionsResult(code: Int, perms: Array<String>, results: IntArray) {
        super.onRequestPermissionsResult(code, perms, results)
        // An empty results array means the request was cancelled. That case, like any single
        // denial, leaves the client unstarted, and nothing here asks again. The request code is
        // not checked.
        if (results.isNotEmpty() && results.all { it == PackageManager.PERMISSION_GRANTED }) ble.start()
    }

    override fun onResume() {
        super.onResume()
        AppUpdater.onResume(this)
    }
}

@Composable
fun Root(ble: FuelStationBle) {
    // Both flows are collected here, so a change to either one recomposes the choice below.
    val phase by ble.phase.collectAsState()
    val state by ble.state.collectAsState()
    when {
        // lowBat is nullable, so only an explicit true shows this screen, even while the phase is
        // READY. A null value falls through to the phase check.
        state.lowBat == true -> LowBatteryScreen(ble)
        phase == FuelStationBle.Phase.READY -> MainTabs(ble)
        else -> ConnectScreen(ble)
    }
}

@Composable
fun ConnectScreen(ble: FuelStationBle) {
    val phase by ble.phase.collectAsState()
    val found by ble.found.collectAsState()
    // A non-null value shows the update banner. Tapping the banner hands this value to
    // AppUpdater.install.
    val upd by AppUpdater.available.collectAsState()
    // Null when the composition context is not an Activity. In that case tapping the banner does
    // nothing.
    val ctx = LocalContext.current as? Activity
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Update banner — tap to install the available update.
        upd?.let { u ->
            Card(
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                onClick = { ctx?.let { AppUpdater.install(it, u) } },
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFFD278)),
            ) {
                Text("⬆️  App update available: v" + u.versionName + " — tap to install",
                    modifier = Modifier.padding(14.dp), color = Color(0xFF5C3A00),
                    fontWeight = FontWeight.Bold)
            }
        }
        Text("⛽", fontSize = 64.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("MCP Fuel Station", fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall)
            HelpButton(HelpTopic.CONNECT)
        }
        Spacer(Modifier.height(16.dp))
        when (phase) {
            FuelStationBle.Phase.SELECTING -> {
                // Pluralises by count. For example, 1 gives "1 station found", while 0 or 3 give
                // "0 stations found" or "3 stations found".
                Text("${found.size} station${if (found.size == 1) "" else "s"} found — tap to join",
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(12.dp))
                found.forEach { s ->
                    Card(onClick = { ble.choose(s) },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(s.name, fontWeight = FontWeight.Bold)
                            // Tags the entry whose device address equals the address the client
                            // remembers from an earlier choice.
                            if (s.device.address == ble.rememberedAddress) {
                                Spacer(Modifier.width(8.dp))
                                Text("last used", color = Color(0xFF4ADE80),
                                    style = MaterialTheme.typography.labelSmall)
                            }
                            // This weighted spacer takes the leftover width, which pushes the
                            // signal strength to the right edge.
                            Spacer(Modifier.weight(1f))
                            Text("${s.rssi} dBm", color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            FuelStationBle.Phase.BLUETOOTH_OFF -> Text("Turn Bluetooth on to connect.",
                color = Color(0xFFF87171))
            else -> {
                CircularProgressIndicator()
                Spacer(Modifier.height(10.dp))
                // This branch covers every phase not matched above. Any phase other than
                // CONNECTING or DISCONNECTED falls to the searching text.
                Text(when (phase) {
                    FuelStationBle.Phase.CONNECTING -> "Connecting…"
                    FuelStationBle.Phase.DISCONNECTED -> "Disconnected — retrying…"
                    else -> "Searching for Fuel Station…"
                }, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Spacer(Modifier.height(28.dp))
        // Shown in every phase, so the demo can start without a station or with Bluetooth off.
        Card(onClick = { ble.startDemo() }, modifier = Modifier.fillMaxWidth()) {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Try demo mode", fontWeight = FontWeight.Bold)
                    Text("Explore the app with simulated hardware — no tank needed",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall)
                }
                Text("▶", color = Color(0xFF1976D2), fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
fun MainTabs(ble: FuelStationBle) {
    // The tab index lives only while MainTabs stays composed. It resets to Station after a
    // configuration change, or when Root switches away on a disconnect or low battery.
    var tab by remember { mutableIntStateOf(0) }
    val titles = listOf("Station", "Fill", "Drain", "Models", "Setup")
    Scaffold(
        bottomBar = {
            NavigationBar {
                // The position in titles is the tab index that the when below maps to a screen.
                // Reordering the list without changing the when would mismatch labels and screens.
                titles.forEachIndexed { i, t ->
                    NavigationBarItem(selected = tab == i, onClick = { tab = i },
                        icon = { }, label = { Text(t) })
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Box(Modifier.padding(pad)) {
            when (tab) {
                0 -> StationScreen(ble)
                // One screen serves both tabs: true for Fill, false for Drain.
                1 -> FillDrainScreen(ble, true)
                2 -> FillDrainScreen(ble, false)
                3 -> ModelsScreen(ble)
                4 -> SetupScreen(ble)
            }
        }
    }
}

@Composable
fun LowBatteryScreen(ble: FuelStationBle) {
    val state by ble.state.collectAsState()
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("LOW BATTERY", color = Color(0xFFF87171), fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium)
        Text("Pump disabled to protect the pack.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The voltage line appears only when packV is known. A missing cell voltage or count
        // prints as 0. For example, 11.1, 3.7 and 3 give "11.10 V pack · 3.70 V/cell (3S)".
        state.packV?.let { v ->
            Text("%.2f V pack · %.2f V/cell (%dS)".format(v, state.cellV ?: 0.0, state.cellCount ?: 0),
                modifier = Modifier.padding(top = 8.dp))
        }
        Spacer(Modifier.height(18.dp))
        // Sends a fixed command string to the station. This screen stays up until the reported
        // lowBat value is no longer true.
        Button(onClick = { ble.send("CMD:7018") }) { Text("Run anyway (not recommended)") }
    }
}
