/*
 * Checks the station tabs against StandInStation. State pushed in chunks on CH_STATE must show up
 * as text, requests on CH_REQ must fill the model list and pictures, and taps and the slider must
 * reach the station as the CMD strings it records. join() returns the connected station;
 * assertions then read either the UI, ble.state or the station's commands and requests lists.
 */
package com.quanebex.fuelstation

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import com.quanebex.fuelstation.stubs.StandInStation
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StationTabsTest : AppHarness() {
    @Test fun stationTabShowsTheChunkedState() {
        val station = join()
        // Longer than the 513 data bytes one notification carries at the station's largest MTU of
        // 517, so the state only arrives if chunks are joined.
        assertTrue(Json.encodeToString(StationState.serializer(), station.state()).length > 517)
        idle(500)
        // From the default LOGO 700 model: 900 mL tank, speeds 70 and 80, supply 2400 of 3000 mL,
        // 12.45 V over 3 cells = 4.15 V, and (4.15 - 3.3) / 0.9 gives 94%.
        listOf("v2.4.1", "Ready", "LOGO 700", "Tank 900 mL · fill speed 70 · drain speed 80",
            "2400 of 3000 mL", "12.45 V · 4.15 V × 3S · 94%").forEach { text(it).assertExists() }
        compose.onNodeWithContentDescription("LOGO 700").assertExists()
    }

    @Test fun undecodableStateKeepsTheLastGoodOne() {
        val station = join()
        // Truncated JSON in a single chunk flagged first and last; decoding fails, so modelName
        // must keep the last good value.
        station.notify(FuelStationBle.CH_STATE, """{"modelName":""".toByteArray())
        assertEquals("LOGO 700", ble.state.value.modelName)
    }

    @Test fun modelWithoutPictureIsAskedOnce() {
        val station = join()
        openTab("Models")
        idle(500)
        // TREX 550 has hasImage false, so the station refuses the img request; null here and a
        // count of 1 below mean the refusal is not retried.
        assertNull(ble.imageFor("TREX 550"))
        idle(500)
        assertEquals(1, station.requests.count { it == "img:TREX 550" })
    }

    @Test fun lowBatteryRunAnyway() {
        // 10.2 V over 3 cells is 3.40 V per cell, under the station's 3.5 V limit, so lowBat holds
        // until CMD:7018 sets the override.
        val station = StandInStation("Alpha", "00:11:22:33:44:01").apply { packV = 10.2 }
        join(station)
        text("LOW BATTERY").assertIsDisplayed()
        text("10.20 V pack · 3.40 V/cell (3S)").assertIsDisplayed()
        tap("Run anyway")
        assertEquals("CMD:7018", station.commands.last())
        tab("Fill").assertIsDisplayed()
    }

    private fun pump(tab: String, start: String, code: String, volume: () -> Int?) {
        val station = join()
        openTab(tab)
        tap(start)
        assertEquals(code, station.commands.last())
        // At speed 70 the station pumps 70 × 12 = 840 mL/min, the flow shown below, moving 2.8 mL
        // per 200 ms tick toward the 900 mL target.
        idle(3000)
        text("840").assertIsDisplayed()
        // Read from ble.state rather than hard-coded, since the volume moved depends on how many
        // ticks ran.
        val v = volume()!!
        assertTrue(v > 0)
        text("$v of 900 mL").assertIsDisplayed()
        tap("STOP")
        assertEquals("CMD:3", station.commands.last())
        // After CMD:3 the pump is idle, so the button label returns to the start text.
        text(start).assertIsDisplayed()
    }

    @Test fun fill() = pump("Fill", "START FILL", "CMD:11") { ble.state.value.fillVol }

    @Test fun drain() = pump("Drain", "START DRAIN", "CMD:12") { ble.state.value.drainVol }

    @Test fun speedSliderSendsParameter1000() {
        val station = join()
        openTab("Fill")
        // SetProgress to 40 stands in for a drag. The speed is a parameter, sent as code 1000 and
        // then the value, which the station clamps to 0..100.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        idle(300)
        assertEquals(listOf("CMD:1000", "CMD:40"), station.commands.takeLast(2))
        assertEquals(40, ble.state.value.fillSpeedSlider)
    }

    @Test fun modelsListAndSelect() {
        val station = join()
        openTab("Models")
        idle(500)
        text("Tank 600 mL · fill speed 60 · drain speed 75").assertIsDisplayed()
        text("12 fills · 9 drains").assertIsDisplayed()
        // The ✓ marks the model the station reports as active, index 0 by default.
        compose.onNode(hasText("LOGO 700") and hasText("✓")).assertExists()
        tap("TREX 550")
        // Selecting the second row sends parameter 8020 with its index 1; the station makes it
        // active and stops the pump.
        assertEquals(listOf("CMD:8020", "CMD:1"), station.commands.takeLast(2))
        compose.onNode(hasText("TREX 550") and hasText("✓")).assertExists()
        compose.onNode(hasText("LOGO 700") and hasText("✓")).assertDoesNotExist()
    }

    @Test fun silentStationShowsTimeout() {
        val station = join()
        // With answers off, the Models request gets no CH_RSP, so only the app's own timeout can
        // put the message on screen.
        station.answers = false
        openTab("Models")
        until { shows("no reply — is the station on?") }
    }
}
