/*
 * Dashboard for the connected station: its status message, the active model with its picture and
 * speeds, the supply tank and the battery. Everything is read from ble.state, so the cards
 * recompose on each station report. The model picture comes from imageFor and is kept until the
 * active model name or imageVersion changes. Missing values show as a dash instead of hiding a
 * card. The only exception is the message card, which appears only when there is a message.
 */
package com.quanebex.fuelstation.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quanebex.fuelstation.FuelStationBle

@Composable
fun StationScreen(ble: FuelStationBle) {
    val s by ble.state.collectAsState()
    val imageVersion by ble.imageVersion.collectAsState()
    // imageFor receives the name even when it is null.
    val photo = remember(s.modelName, imageVersion) { ble.imageFor(s.modelName) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The note becomes e.g. "v2.4.1" and is left out when no version is known.
        ScreenTitle("Station", HelpTopic.STATION, s.version?.let { "v$it" })
        // The station's own status line, in the colour it asks for.
        s.message?.let { m ->
            Card(Modifier.fillMaxWidth()) {
                // msgColor is a colour string passed to android.graphics.Color.parseColor. Without
                // one, the theme's onSurface colour is used.
                Text(m, modifier = Modifier.padding(14.dp), fontWeight = FontWeight.Bold,
                    color = s.msgColor?.let { Color(android.graphics.Color.parseColor(it)) }
                        ?: MaterialTheme.colorScheme.onSurface)
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                photo?.let {
                    Image(it.asImageBitmap(), contentDescription = s.modelName, modifier = Modifier.size(72.dp))
                    Spacer(Modifier.width(12.dp))
                }
                Column {
                    Text("Active model", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall)
                    Text(s.modelName ?: "—", fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge)
                    Text("Tank ${s.tankVol ?: "—"} mL · fill speed ${s.fillSpd ?: "—"} · drain speed ${s.drainSpd ?: "—"}")
                }
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                // Red when nearly empty, amber when low.
                val level = when {
                    s.supplyRed == true -> Color(0xFFF87171)
                    s.supplyLow == true -> Color(0xFFFFD278)
                    else -> Color(0xFF4ADE80)
                }
                Text("Supply tank", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
                Text("${s.supplyMl ?: "—"} of ${s.supplyCapMl ?: "—"} mL", color = level,
                    fontWeight = FontWeight.Bold)
                // supplyPct is scaled from 0..100, so 40 draws 0.4, and the bar takes the same
                // colour as the text above it.
                LinearProgressIndicator(progress = { (s.supplyPct ?: 0) / 100f }, color = level,
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                Text("Battery", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
                // Voltages are formatted to two decimals (22.2 reads "22.20"). A cell count of 6
                // reads "× 6S".
                Text("${s.packV?.let { "%.2f".format(it) } ?: "—"} V · " +
                    "${s.cellV?.let { "%.2f".format(it) } ?: "—"} V × ${s.cellCount ?: "—"}S · ${s.battPct ?: "—"}%",
                    fontWeight = FontWeight.Bold)
            }
        }
    }
}
