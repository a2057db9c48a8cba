/*
 * Runs the demo mode offered on the Bluetooth-off screen. @Before launches with Bluetooth off and
 * taps into it, so every test starts on the demo station. The tests drive the Fill, Drain, Models
 * and Setup tabs and read ble.state for what the simulated station reports.
 */
package com.quanebex.fuelstation

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class DemoTest : AppHarness() {
    @Before fun startDemo() {
        launch(bluetoothOn = false)
        tap("Try demo mode")
    }

    @Test fun demoFillsAndStops() {
        text("DEMO 700").assertIsDisplayed()
        text("DEMO — simulated station").assertIsDisplayed()
        openTab("Fill")
        tap("START FILL")
        idle(2000)
        val vol = ble.state.value.fillVol!!
        assertTrue(vol > 0)
        text("$vol of 850 mL").assertIsDisplayed()
        tap("STOP")
        // The volume read right after STOP must be unchanged a second later.
        val stopped = ble.state.value.fillVol
        idle(1000)
        assertEquals(stopped, ble.state.value.fillVol)
        text("START FILL").assertIsDisplayed()
    }

    @Test fun sliderChangesTheDemoFlow() {
        openTab("Drain")
        // Finds the only node with a SetProgress action, the speed slider, and sets it to 50. The
        // drain flow is then expected to read 840.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(50f) }
        tap("START DRAIN")
        text("840").assertIsDisplayed()
    }

    @Test fun deletingTheActiveModelAtTheListEnd() {
        openTab("Models")
        tap("GOBLIN 570")
        // call runs deleteModel as a screen would. GOBLIN 570 was active, and afterwards DEMO 700
        // is expected to be.
        call { ble.deleteModel("GOBLIN 570") }
        idle(400)
        assertEquals("DEMO 700", ble.state.value.modelName)
    }

    @Test fun modelTappedBecomesActiveAndSwitchLeavesDemo() {
        openTab("Models")
        tap("TREX 600")
        assertEquals("TREX 600", ble.state.value.modelName)
        openTab("Setup")
        text("Installed: demo").assertIsDisplayed()
        tap("Switch to a different station")
        assertEquals(false, ble.isDemo())
        text("Searching for Fuel Station…").assertIsDisplayed()
    }
}
