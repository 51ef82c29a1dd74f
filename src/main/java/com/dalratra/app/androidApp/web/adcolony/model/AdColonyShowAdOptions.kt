/*
 * Serializable options naming one zone, with both dialog flags false unless set.
 */
package com.dalratra.app.androidApp.web.adcolony.model

import kotlinx.serialization.Serializable

@Serializable
data class AdColonyShowAdOptions(
    val zoneId: String,
    val adPreDialog: Boolean = false,
    val adPostDialog: Boolean = false,
)
