/*
 * Carries one name string, serializable by kotlinx.serialization as a single-field object.
 */
package com.quanebex.fuelstation

import kotlinx.serialization.Serializable

@Serializable
data class NameSet(val name: String)
