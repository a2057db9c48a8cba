/*
 * Serializable Wi-Fi network name and password, both required non-null strings.
 */
package com.quanebex.fuelstation

import kotlinx.serialization.Serializable

@Serializable
data class WifiCreds(val ssid: String, val pass: String)
