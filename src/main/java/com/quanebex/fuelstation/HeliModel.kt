/*
 * Serializable record of one model in which only name is required and each other field is
 * nullable, defaulting to null.
 */
package com.quanebex.fuelstation

import kotlinx.serialization.Serializable

/**
 * Because every field except name has a default, kotlinx.serialization decoding still succeeds
 * when those keys are absent.
 */
@Serializable
data class HeliModel(
    val name: String,
    val tankVol: Int? = null,
    val sensor: Boolean? = null,
    val fillSpd: Int? = null,
    val drainSpd: Int? = null,
    val purge: Int? = null,
    val slowFill: Int? = null,
    val totalFills: Int? = null,
    val totalDrains: Int? = null,
    val hasImage: Boolean? = null,
    val active: Boolean? = null
)
