package com.quanebex.fuelstation

import kotlinx.serialization.Serializable

/** Result of a firmware check: the current version, the known releases, or an error. */
@Serializable
data class FirmwareCheck(
    val ok: Boolean,
    val current: String? = null,
    val versions: List<FirmwareRelease>? = null,
    val error: String? = null,
)
