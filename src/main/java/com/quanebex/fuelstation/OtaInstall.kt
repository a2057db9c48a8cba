/*
 * Serializable pair of a file string and a label string, both required when decoding.
 */
package com.quanebex.fuelstation

import kotlinx.serialization.Serializable

@Serializable
data class OtaInstall(val file: String, val label: String)
