/*
 * Covers the path from launch to a joined station: the permission request before scanning, the
 * Bluetooth-off screen, the picker's filtering and order, a refused subscription and a dropped
 * link. Each test uses AppHarness to launch and StandInStation objects that advertise to the
 * scanner. The tests allow idle(1300) for a scan to list them.
 */
package com.quanebex.fuelstation

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsDisplayed
import com.quanebex.fuelstation.stubs.StandInStation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ConnectTest : AppHarness() {
    @Test fun startAsksPermissionsThenScans() {
        launch(granted = false)
        text("Searching for Fuel Station…").assertIsDisplayed()
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.toList().containsAll(
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)))
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        // With permissions withheld, no scan callback is registered. Granting them and delivering
        // the result by hand registers exactly one.
        assertTrue(scanner.scanCallbacks.isEmpty())
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals(1, scanner.scanCallbacks.size)
    }

    @Test fun bluetoothOffOffersDemo() {
        launch(bluetoothOn = false)
        text("Turn Bluetooth on to connect.").assertIsDisplayed()
        text("Try demo mode").assertIsDisplayed()
    }

    @Test fun pickerListsStationsRememberedFirstAndJoins() {
        val alpha = StandInStation("Alpha", "00:11:22:33:44:01", rssi = -52)
        val bravo = StandInStation("Bravo", "00:11:22:33:44:02", rssi = -71)
        val other = StandInStation("Headset", "00:11:22:33:44:03", offersService = false)
        // Saving Bravo's address under lastStation before launch makes it the remembered station.
        // It is then listed first despite its weaker -71 dBm.
        app.getSharedPreferences("fuelstation", 0).edit().putString("lastStation", bravo.address).commit()
        launch()
        listOf(alpha, bravo, other).forEach { it.advertise() }
        idle(1300)
        text("2 stations found").assertIsDisplayed()
        text("-52 dBm").assertIsDisplayed()
        text("-71 dBm").assertIsDisplayed()
        // Headset advertises without the service, so it is neither counted among the two stations
        // nor listed.
        text("Headset").assertDoesNotExist()
        text("last used").assertIsDisplayed()
        // Compares the rows' top edges in root coordinates; a smaller top is higher on screen.
        val top = { s: String -> text(s).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Bravo") < top("Alpha"))
        tap("Alpha")
        idle(500)
        assertEquals(FuelStationBle.Phase.READY, ble.phase.value)
        listOf("Station", "Fill", "Drain", "Models", "Setup").forEach { tab(it).assertExists() }
        assertEquals("Alpha", ble.state.value.station?.staName)
    }

    @Test fun refusedSubscriptionDropsTheLink() {
        // The station refuses the subscription on FuelStationBle.CH_RSP. After the tap, the link
        // is expected closed and the retry message shown.
        val station = StandInStation("Alpha", "00:11:22:33:44:01").apply { refuseSubscription = FuelStationBle.CH_RSP }
        launch()
        station.advertise()
        idle(1300)
        tap("Alpha")
        assertFalse(station.connected)
        text("Disconnected — retrying…").assertIsDisplayed()
    }

    @Test fun droppedLinkClearsStateAndScansAgain() {
        val station = join()
        assertEquals("LOGO 700", ble.state.value.modelName)
        station.dropLink()
        idle()
        text("Disconnected — retrying…").assertIsDisplayed()
        assertNull(ble.state.value.modelName)
        // The state is cleared as soon as the link drops, and within 1700 ms the scan lists the
        // same station again.
        idle(1700)
        text("1 station found").assertIsDisplayed()
    }
}
