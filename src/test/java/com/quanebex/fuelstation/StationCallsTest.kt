/*
 * Exercises FuelStationBle's request calls against StandInStation without touching any screen.
 * Each call's decoded result is checked, and the station's refusal text is expected as the message
 * of RpcException. The last two tests cover ordering and reply handling: a command written while a
 * request runs, and a plain-text reply.
 */
package com.quanebex.fuelstation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class StationCallsTest : AppHarness() {
    @Test fun callsWithoutAScreenChangeTheStation() {
        join()
        call { ble.saveModel(HeliModel("GOBLIN 380", 400)) }
        // Saving under an existing name replaces that entry instead of adding one, so only the 420
        // mL tank remains.
        call { ble.saveModel(HeliModel("GOBLIN 380", 420)) }
        assertEquals(listOf(420), call { ble.fetchModels() }.filter { it.name == "GOBLIN 380" }.map { it.tankVol })
        call { ble.deleteModel("GOBLIN 380") }
        assertTrue(call { ble.fetchModels() }.none { it.name == "GOBLIN 380" })
        call { ble.setWifi("Field", "secret") }
        assertEquals("Field", call { ble.wifiStatus() }.takeIf { it.connected }?.ssid)
        call { ble.clearWifi() }
        assertFalse(call { ble.wifiStatus() }.connected)
        call { ble.setStationName("Hangar") }
        // The new name is read from ble.state, which only changes through the CH_STATE push that
        // name_set triggers, so idle time is needed first.
        idle(300)
        assertEquals("Hangar", ble.state.value.station?.staName)
        // A blank name makes the station answer {"ok":false,"error":"empty name"}; that error text
        // becomes the exception message.
        val refused = assertThrows(FuelStationBle.RpcException::class.java) { call { ble.setStationName("") } }
        assertEquals("empty name", refused.message)
    }

    @Test fun commandSentDuringARequestWaitsForItsWrite() {
        val station = join()
        // send is not awaited before fetchModels, yet both the two default models and the recorded
        // CMD:3 come back, so the command is not lost while the request is pending.
        assertEquals(2, call { ble.send("CMD:3"); ble.fetchModels() }.size)
        assertEquals("CMD:3", station.commands.last())
    }

    @Test fun replyThatIsNotOkReplyCountsAsSuccess() {
        // With answers off the station never replies on its own, so the reply below is pushed by
        // hand.
        val station = join().apply { answers = false }
        var done = false
        CoroutineScope(Dispatchers.Main).launch { ble.clearWifi(); done = true }
        idle(100)
        // A bare text reply instead of {"ok":true} JSON must still let clearWifi return normally.
        station.notify(FuelStationBle.CH_RSP, "cleared".toByteArray())
        idle(100)
        assertTrue(done)
    }
}
