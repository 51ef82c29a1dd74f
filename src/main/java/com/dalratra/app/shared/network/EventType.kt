/*
 * Maps each push event to the lowercase name sent in requests.
 */
package com.dalratra.app.shared.network

enum class EventType(val eventName: String) {
    OPENED("opened"),
    DELIVERED("delivered")
}
