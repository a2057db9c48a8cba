/*
 * Serializable reply with a success flag and an optional error that defaults to null.
 */
package com.quanebex.fuelstation

import kotlinx.serialization.Serializable

@Serializable
data class OkReply(val ok: Boolean, val error: String? = null)
