/*
 * Builds the title row shown at the top of each tab, with a "?" that opens that tab's HelpTopic in
 * a dialog. ScreenTitle lays out the title, a flexible spacer, an optional note and the button, so
 * the note and the "?" sit at the right edge. HelpButton keeps its own open flag, so each screen's
 * dialog opens and closes on its own.
 */
package com.quanebex.fuelstation.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A tab's title with its "?", and a [note] in the corner. */
@Composable
fun ScreenTitle(title: String, topic: HelpTopic, note: String? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        // The weight-1 spacer takes all spare width, pushing the note and "?" to the right
        // whatever the title's length.
        Spacer(Modifier.weight(1f))
        note?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        HelpButton(topic)
    }
}

/** The "?" of a screen: opens its [HelpTopic], the title and then each section in list order. */
@Composable
fun HelpButton(topic: HelpTopic) {
    var open by remember { mutableStateOf(false) }
    TextButton(onClick = { open = true }) { Text("?", fontWeight = FontWeight.Bold) }
    // Tapping outside, pressing back and tapping Close all clear the same flag, which is the only
    // thing that hides the dialog.
    if (open) AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = { TextButton(onClick = { open = false }) { Text("Close") } },
        title = { Text(topic.title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Each section is a pair taken apart as heading and body. The column scrolls, so a
                // long topic stays readable inside the dialog.
                topic.sections.forEach { (heading, body) ->
                    Text(heading, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
                    Text(body)
                }
            }
        },
    )
}
