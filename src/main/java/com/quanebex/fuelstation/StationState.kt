package com.quanebex.fuelstation

import kotlinx.serialization.Serializable

// Any field may be absent from the JSON, so everything is nullable and defaults to null.
@Serializable
data class StationState(
    val version: String? = null,
    val page: Int? = null,
    val pumpOn: Boolean? = null,
    val message: String? = null,
    val msgColor: String? = null,

    val modelName: String? = null,

    val fillFlow: Int? = null,
    val fillVol: Int? = null,
    val fillTarget: Int? = null,
    val fillPct: Int? = null,
    val fillSpeedSlider: Int? = null,

    val drainFlow: Int? = null,
    val drainVol: Int? = null,
    val drainTarget: Int? = null,
    val drainPct: Int? = null,
    val drainSpeedSlider: Int? = null,

    val supplyMl: Int? = null,
    val supplyCapMl: Int? = null,
    val supplyPct: Int? = null,
    val supplyLowPct: Int? = null,
    val supplyLow: Boolean? = null,
    val supplyRed: Boolean? = null,

    val packV: Double? = null,
    val cellV: Double? = null,
    val cellCount: Int? = null,
    val battPct: Int? = null,
    val lowBat: Boolean? = null,

    val tankVol: Int? = null,
    val fillSpd: Int? = null,
    val drainSpd: Int? = null,

    val station: StationBlock? = null,
    val setupStats: SetupStats? = null,
)
