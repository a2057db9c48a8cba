/*
 * Subscribes to CCCDs one descriptor write at a time, then marks READY or disconnects.
 */
package com.quanebex.fuelstation

import android.bluetooth.BluetoothGatt

internal fun FuelStationBle.handleDescriptorWrite(g: BluetoothGatt) {
    if (pendingCccd.isNotEmpty()) {
        subscribeNext(g)
    } else if (subsConfirmed >= 2) {
        phase.value = FuelStationBle.Phase.READY
    } else {
        // The queue is empty with fewer than two confirmed subscriptions, so the link is dropped.
        g.disconnect()
    }
}
