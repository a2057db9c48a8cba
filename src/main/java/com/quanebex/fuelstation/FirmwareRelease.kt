package com.quanebex.fuelstation

import kotlinx.serialization.Serializable

/**
 * Describes one released firmware binary.
 */
@Serializable
data class FirmwareRelease(
    val version: String,
    val file: String,
    val size: Long? = null,
    val date: String? = null,
    val notes: String? = null
)
