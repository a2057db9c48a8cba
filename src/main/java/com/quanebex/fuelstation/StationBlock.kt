package com.quanebex.fuelstation

import kotlinx.serialization.Serializable

/**
 * 加油机数据块, 所有字段均可缺省为 null.
 */
@Serializable
data class StationBlock(
    val cap: String? = null,
    val rem: String? = null,
    val low: String? = null,
    val capMl: Int? = null,
    val lowMl: Int? = null,
    val shutMins: Int? = null,
    val staName: String? = null,
    val otaPct: Int? = null,
    val otaLbl: String? = null,
    val cutoff: String? = null,
    val cutoffRaw: Int? = null,
    val flowDropRaw: Int? = null,
    val emptyDelayRaw: Int? = null,
    val fillCalRaw: Int? = null,
    val drainCalRaw: Int? = null,
    val totalFills: Int? = null,
    val totalDrains: Int? = null,
    val fillVol: String? = null,
    val drainVol: String? = null,
    val netVol: String? = null,
    val age: Int? = null,
    val lastJob: Int? = null,
    val tankBurned: String? = null,
    val sinceEmpty: String? = null,
    val sinceTune: String? = null,
)
