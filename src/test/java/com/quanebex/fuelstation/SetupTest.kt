/*
 * Drives firmware installs from the Setup tab against a StandInStation. It covers an install done
 * by the station itself, pushes from the phone when the station has no WiFi, a refused write
 * mid-push, a short download, and the settings card with the switch button. The station's requests
 * list records each call, so the tests check the exact text sent.
 */
package com.quanebex.fuelstation

import android.bluetooth.BluetoothStatusCodes
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.quanebex.fuelstation.stubs.StandInStation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SetupTest : AppHarness() {
    @Test fun updateThenRollBack() {
        val station = join()
        openTab("Setup")
        text("Installed: 2.4.1").assertIsDisplayed()
        text("Re-install").assertIsDisplayed()
        tap("Update")
        // Update is the first listed version, and tapping it sends ota_install with the release
        // file and label.
        assertEquals("""ota_install:{"file":"fuelstation-2.5.0.bin","label":"2.5.0"}""", station.requests.last())
        idle(1000)
        text("Downloading 2.5.0…").assertIsDisplayed()
        idle(1600)
        assertEquals("2.5.0", station.version)
        assertFalse(station.connected)
        // After the install the link is down. Once the scan lists the station again, it is
        // rejoined and the title shows the new version.
        idle(1700)
        tap("Alpha")
        text("v2.5.0").assertIsDisplayed()
        openTab("Setup")
        // With 2.5.0 installed, the second Roll back button is the one expected to send 2.3.7.
        compose.onAllNodesWithText("Roll back")[1].performClick()
        idle(300)
        assertEquals("""ota_install:{"file":"fuelstation-2.3.7.bin","label":"2.3.7"}""", station.requests.last())
    }

    /** Serves [image] as the release, joins [station] off WiFi and taps Update on the Setup tab. */
    private fun updateThroughThePhone(image: ByteArray, station: StandInStation = StandInStation("Alpha", "00:11:22:33:44:01")): StandInStation {
        RELEASE_BASE_URL = serve(image)
        // Setting wifi to null on the joined station makes the Setup tab show the not-on-WiFi
        // note, so Update goes through the phone.
        join(station).wifi = null
        openTab("Setup")
        text("not on WiFi").assertIsDisplayed()
        tap("Update")
        return station
    }

    @Test fun fieldUpdateThroughThePhone() {
        // The phone and this station agree on an MTU of 185, so a write command carries 182 bytes.
        val station = updateThroughThePhone(ByteArray(120_000) { (it * 7).toByte() },
            StandInStation("Alpha", "00:11:22:33:44:01", maxMtu = 185))
        until { shows("Sending to station over Bluetooth…") }
        until { station.version == "2.5.0" }
        // The request before last is expected to be fwup_begin with the image size, so exactly one
        // request follows it.
        assertEquals("""fwup_begin:{"size":120000,"label":"2.5.0"}""", station.requests[station.requests.size - 2])
    }

    @Test fun refusedChunkFailsThePush() {
        val station = updateThroughThePhone(ByteArray(120_000))
        until { shows("Sending to station over Bluetooth…") }
        // A single busy write result during the push is enough to fail it. Setting success
        // afterwards does not recover it, and no fwup_commit is ever sent.
        shadowOf(ble.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
        idle(100)
        shadowOf(ble.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
        until { shows("write failed") }
        assertTrue(station.requests.none { it.startsWith("fwup_commit") })
    }

    @Test fun shortDownloadFailsAndAborts() {
        // With 50,000 bytes served, the push is expected to end with fwup_abort and phonePush
        // cleared to null.
        val station = updateThroughThePhone(ByteArray(50_000))
        until { shows("phone download failed") }
        assertEquals("fwup_abort", station.requests.last())
        assertNull(ble.phonePush.value)
    }

    @Test fun stationAndPowerThenSwitchStation() {
        join()
        openTab("Setup")
        text("Name: Alpha").assertIsDisplayed()
        text("Auto power-off: 30 min").assertIsDisplayed()
        tap("Switch to a different station")
        idle(1700)
        // After switching, the rescanned Alpha no longer carries "last used".
        text("1 station found").assertIsDisplayed()
        text("last used").assertDoesNotExist()
    }
}
