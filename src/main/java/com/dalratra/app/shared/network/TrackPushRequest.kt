package com.dalratra.app.shared.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Push tracking event payload.
 *
 * @param deliveryId delivery identifier
 * @param deviceId device identifier
 * @param eventType event name, serialized as "event"
 * @param timestamp time at which the event occurred
 */
@Serializable
internal data class TrackPushRequest(
    @SerialName("delivery_id") val deliveryId: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("event") val eventType: String,
    val timestamp: Long,
)
