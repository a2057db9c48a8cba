/*
 * Serializable counters and total volume, each nullable and defaulting to null when absent.
 */
package com.quanebex.fuelstation

import kotlinx.serialization.Serializable

@Serializable
data class SetupStats(
    val purge: Int? = null,
    val slowFill: Int? = null,
    val totalFills: Int? = null,
    val totalDrains: Int? = null,
    val totalVol: Double? = null,
)
