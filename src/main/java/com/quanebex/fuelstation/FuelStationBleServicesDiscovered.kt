package com.quanebex.fuelstation

import android.bluetooth.BluetoothGatt

// Start the CCCD subscriptions once services are known.
internal fun FuelStationBle.handleServicesDiscovered(g: BluetoothGatt) {
    // The descriptor-write handler calls subscribeNext again while pendingCccd still holds
    // entries.
    subscribeNext(g)
}
