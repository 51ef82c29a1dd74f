/*
 * Reports a push-notification metric when the incoming data carries both a non-empty delivery id
 * and a non-empty device token and the remote-config flag read through SharedFirebase is on. The
 * Koin-injected API call runs in a newly launched main-scope coroutine. The optional completion
 * callback runs after that call returns, or right away when the report is skipped.
 */
package com.dalratra.app.shared.customerio

import com.dalratra.app.shared.firebase.KEY_CUSTOMER_IO_ENABLED
import com.dalratra.app.shared.firebase.SharedFirebase
import com.dalratra.app.shared.network.CustomerIOAPI
import com.dalratra.app.shared.network.EventType
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CustomerIOHandler : KoinComponent {

    private val api: CustomerIOAPI by inject()
    private val sharedFirebase: SharedFirebase by inject()

    /**
     * Returns true once the report is launched, not once it finishes; a missing or empty
     * "CIO-Delivery-Token" value gives false and an immediate callback.
     */
    fun trackEvent(data: Map<String, String?>, eventType: EventType, completionHandler: (() -> Unit)? = null): Boolean {
        val deliveryId = data[KEY_DELIVERY_ID]?.takeIf { it.isNotEmpty() }
        val deviceId = data[KEY_DEVICE_ID]?.takeIf { it.isNotEmpty() }

        if (!deliveryId.isNullOrEmpty() && !deviceId.isNullOrEmpty()) {
            if (sharedFirebase.getRemoteConfig().getBoolean(KEY_CUSTOMER_IO_ENABLED)) {
                // A fresh MainScope is created per call, so this handler keeps no reference to
                // cancel the launched work.
                MainScope().launch {
                    api.trackPushMetrics(deliveryId, deviceId, eventType)
                    completionHandler?.invoke()
                }
                return true
            }
        }

        completionHandler?.invoke()
        return false
    }

    companion object {
        const val KEY_DELIVERY_ID = "CIO-Delivery-ID"
        const val KEY_DEVICE_ID = "CIO-Delivery-Token"
    }
}
