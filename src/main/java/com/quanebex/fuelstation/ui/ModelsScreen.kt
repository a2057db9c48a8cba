/*
 * Lists the models stored on the station, fetched when the tab is composed, and makes one active
 * on tap. The list, any fetch error and the spinner are local state. The spinner shows only while
 * neither a list nor an error has arrived. Live state from ble.state is used only to tick the
 * active model. imageVersion is read so each row's picture is looked up again when images change.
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quanebex.fuelstation.FuelStationBle
import com.quanebex.fuelstation.HeliModel

@Composable
fun ModelsScreen(ble: FuelStationBle) {
    val s by ble.state.collectAsState()
    val imageVersion by ble.imageVersion.collectAsState()
    var models by remember { mutableStateOf<List<HeliModel>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, the fetch runs once each time the screen enters composition, so leaving the
    // tab and returning fetches again. Only RpcException is caught; its message is shown in red.
    LaunchedEffect(Unit) {
        try { models = ble.fetchModels() } catch (e: FuelStationBle.RpcException) { error = e.message }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ScreenTitle("Models", HelpTopic.MODELS)
        error?.let { Text(it, color = Color(0xFFF87171)) }
        if (models == null && error == null) CircularProgressIndicator()
        models?.forEachIndexed { i, m ->
            // Tapping a model makes it the active one: parameter 8020 takes its index in the list.
            Card(onClick = { ble.sendParameter(8020, i) }, modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // imageFor runs again only when the model name or imageVersion changes. When
                    // it yields null, both the picture and its spacer are left out, so the text
                    // starts at the card's edge.
                    remember(m.name, imageVersion) { ble.imageFor(m.name) }?.let {
                        Image(it.asImageBitmap(), contentDescription = m.name, modifier = Modifier.size(56.dp))
                        Spacer(Modifier.width(12.dp))
                    }
                    Column(Modifier.weight(1f)) {
                        Text(m.name, fontWeight = FontWeight.Bold)
                        // Missing settings show as a dash, while the fill and drain totals fall
                        // back to 0.
                        Text("Tank ${m.tankVol ?: "—"} mL · fill speed ${m.fillSpd ?: "—"} · drain speed ${m.drainSpd ?: "—"}",
                            style = MaterialTheme.typography.labelSmall)
                        Text("${m.totalFills ?: 0} fills · ${m.totalDrains ?: 0} drains",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall)
                    }
                    // The tick compares names with the live active model. It therefore moves when
                    // the station reports the new model, not at the moment a card is tapped.
                    if (m.name == s.modelName) Text("✓", color = Color(0xFF4ADE80), fontSize = 24.sp,
                        fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
