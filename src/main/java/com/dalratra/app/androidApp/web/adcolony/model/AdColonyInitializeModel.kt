/*
 * Serializable holder pairing a list of zone ids with one user id.
 */
package com.dalratra.app.androidApp.web.adcolony.model

import kotlinx.serialization.Serializable

@Serializable
data class AdColonyInitializeModel(
    val zones: List<String>,
    val userId: String,
)
