/*
 * Serializable snapshot of a WiFi link: network name, connected flag, address.
 */
package com.quanebex.fuelstation

import kotlinx.serialization.Serializable

@Serializable
data class WifiStatus(val ssid: String, val connected: Boolean, val ip: String)
