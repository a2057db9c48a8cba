/*
 * Clears session state after a link drop, closes the GATT, then scans again after 400 ms.
 */
package com.quanebex.fuelstation

import android.bluetooth.BluetoothGatt
import kotlinx.coroutines.delay

// Reset state on drop and scan again.
internal suspend fun FuelStationBle.handleDisconnect(g: BluetoothGatt) {
    phase.value = FuelStationBle.Phase.DISCONNECTED
    chCmd = null; chReq = null; chFwup = null
    phonePush.value = null
    state.value = StationState()
    // Cancelling makes any caller suspended in awaitRpc on this waiter get a cancellation instead
    // of waiting forever.
    rpcWaiter?.cancel(); rpcWaiter = null
    g.close(); gatt = null
    delay(400)
    startScan()
}
