/*
 * Serializable holder for one nullable advertising ID, read as JSON.
 */
package com.dalratra.app.androidApp.web.model

import kotlinx.serialization.Serializable

@Serializable
data class TrackingModel(
    val advertisingId: String?,
)
