/*
 * Draws either the Fill tab or the Drain tab. The fill flag picks which half of the station state
 * is shown: flow, volume, target, percent and speed. Every value is read from ble.state, so the
 * screen recomposes on each station report. Only the start/stop button and the speed slider write
 * back, through ble.send and ble.sendParameter. A missing reading shows as 0 or a dash instead of
 * leaving a gap in the layout.
 */
package com.quanebex.fuelstation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quanebex.fuelstation.FuelStationBle

/** The Fill tab (fill = true) and the Drain tab (fill = false). */
@Composable
fun FillDrainScreen(ble: FuelStationBle, fill: Boolean) {
    val s by ble.state.collectAsState()
    val flow = if (fill) s.fillFlow else s.drainFlow
    val vol = if (fill) s.fillVol else s.drainVol
    val target = if (fill) s.fillTarget else s.drainTarget
    val pct = if (fill) s.fillPct else s.drainPct
    // The remembered slider below is keyed on fill and speed. It starts again from the station's
    // value whenever the tab switches or a new speed is reported. For example, a report of 60
    // replaces a local 45.
    val speed = if (fill) s.fillSpeedSlider else s.drainSpeedSlider
    // Follows the station's speed; a drag shows at once and goes to the station when it ends.
    var slider by remember(fill, speed) { mutableFloatStateOf((speed ?: 0).toFloat()) }
    // Only an explicit true counts as pumping, so before any report (null) the start button is
    // shown.
    val pumping = s.pumpOn == true
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenTitle(if (fill) "Fill" else "Drain", if (fill) HelpTopic.FILL else HelpTopic.DRAIN)
        Text(s.modelName ?: "—", style = MaterialTheme.typography.titleMedium)
        Text("${flow ?: 0}", fontSize = 64.sp, fontWeight = FontWeight.Bold)
        Text("mL/min", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The percent arrives as 0..100 and the indicator takes 0..1, so 75 draws 0.75. A missing
        // percent draws an empty bar.
        LinearProgressIndicator(progress = { (pct ?: 0) / 100f },
            modifier = Modifier.fillMaxWidth().height(10.dp))
        Text("${vol ?: 0} of ${target ?: "—"} mL · ${pct ?: 0}%")
        Button(
            onClick = { ble.send(if (pumping) "CMD:3" else if (fill) "CMD:11" else "CMD:12") },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (pumping) Color(0xFFF87171) else Color(0xFF4ADE80),
                contentColor = Color.Black),
        ) {
            Text(if (pumping) "STOP" else if (fill) "START FILL" else "START DRAIN", fontWeight = FontWeight.Bold)
        }
        Text("Pump speed ${slider.toInt()}%", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // onValueChange only moves the local value. The station is told once, when the drag ends,
        // with the value cut to a whole number (42.7 sends 42).
        Slider(value = slider, onValueChange = { slider = it }, valueRange = 0f..100f,
            onValueChangeFinished = { ble.sendParameter(1000, slider.toInt()) })
    }
}
