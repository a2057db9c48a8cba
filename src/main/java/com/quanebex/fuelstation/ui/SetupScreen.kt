/*
 * Lists the firmware versions the station can install, shows install progress and a few station
 * settings, and offers a way to leave this station. On entry it asks the station for a firmware
 * check and then for its WiFi status. Whether WiFi is reported as disconnected decides if installs
 * go through installViaPhone or installFirmware. Progress comes from two places: otaPct/otaLbl in
 * ble.state and the phone's own push in ble.phonePush. Errors from every call share one message,
 * which each new install clears.
 */
package com.quanebex.fuelstation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quanebex.fuelstation.FirmwareCheck
import com.quanebex.fuelstation.FirmwareRelease
import com.quanebex.fuelstation.FuelStationBle
import com.quanebex.fuelstation.WifiStatus
import kotlinx.coroutines.launch

@Composable
fun SetupScreen(ble: FuelStationBle) {
    val s by ble.state.collectAsState()
    val push by ble.phonePush.collectAsState()
    val scope = rememberCoroutineScope()
    var check by remember { mutableStateOf<FirmwareCheck?>(null) }
    var wifi by remember { mutableStateOf<WifiStatus?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Both calls run in order inside one try. If the firmware check throws, the WiFi status is
    // never asked for and wifi stays null.
    LaunchedEffect(Unit) {
        try {
            check = ble.checkFirmware()
            wifi = ble.wifiStatus()
        } catch (e: FuelStationBle.RpcException) { error = e.message }
    }
    // Off WiFi the station cannot download a release itself, so this phone fetches it and sends it over.
    val viaPhone = wifi?.connected == false
    // Each tap launches its own coroutine in the screen's scope. Clearing the error first keeps an
    // old failure from showing beside a new install.
    fun install(r: FirmwareRelease) = scope.launch {
        error = null
        try { if (viaPhone) ble.installViaPhone(r) else ble.installFirmware(r) }
        catch (e: FuelStationBle.RpcException) { error = e.message }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenTitle("Setup", HelpTopic.SETUP)
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Firmware", fontWeight = FontWeight.Bold)
                val c = check
                // The spinner stays until the check returns or an error is set.
                if (c == null && error == null) CircularProgressIndicator()
                if (c != null && !c.ok) Text(c.error ?: "check failed", color = Color(0xFFF87171))
                if (c != null && c.ok) {
                    Text("Installed: ${c.current ?: "—"}")
                    if (viaPhone) Text("The station is not on WiFi: this phone downloads the release and sends it over Bluetooth.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    // The releases come newest first.
                    c.versions.orEmpty().forEachIndexed { i, r ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(r.version, modifier = Modifier.weight(1f))
                            Button(onClick = { install(r) }) {
                                // The current-version test comes first, so re-installing the
                                // newest release reads "Re-install", not "Update". Example, with
                                // versions [2.5.0, 2.4.1, 2.3.7] and current 2.4.1: 2.5.0 is first
                                // and reads Update, 2.4.1 reads Re-install, and 2.3.7 reads Roll
                                // back.
                                Text(when {
                                    r.version == c.current -> "Re-install"
                                    i == 0 -> "Update"
                                    else -> "Roll back"
                                })
                            }
                        }
                    }
                }
                // Shown whenever the station reports otaPct, scaled from 0..100 to 0..1 for the
                // bar, with a default label until otaLbl arrives.
                s.station?.otaPct?.let { pct ->
                    Text(s.station?.otaLbl ?: "Installing…")
                    LinearProgressIndicator(progress = { pct / 100f }, modifier = Modifier.fillMaxWidth())
                }
                // phonePush pairs a label with a fraction that is already 0..1, so it is drawn
                // unscaled; null hides both.
                push?.let { (label, done) ->
                    Text(label)
                    LinearProgressIndicator(progress = { done }, modifier = Modifier.fillMaxWidth())
                }
                error?.let { Text(it, color = Color(0xFFF87171)) }
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                Text("Station & power", fontWeight = FontWeight.Bold)
                Text("Name: ${s.station?.staName ?: "—"}")
                // The power-off minutes gain a " min" suffix only when present, e.g. 30 reads "30
                // min".
                Text("Auto power-off: ${s.station?.shutMins?.let { "$it min" } ?: "—"}")
            }
        }
        OutlinedButton(onClick = { ble.switchStation() }, modifier = Modifier.fillMaxWidth()) {
            Text("Switch to a different station")
        }
    }
}
