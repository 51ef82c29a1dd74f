/*
 * Applies fetch throttling and bundled defaults when constructed, then answers boolean flag
 * lookups by key.
 */
package com.dalratra.app.shared.firebase

import com.dalratra.app.shared.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

class SharedRemoteConfig(private val remoteConfig: FirebaseRemoteConfig) {

    init {
        remoteConfig.setConfigSettingsAsync(
            remoteConfigSettings {
                // At most one fetch per hour.
                minimumFetchIntervalInSeconds = 60 * 60L
            }
        )
        // These defaults are used for any key that has no fetched value.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
    }

    fun getBoolean(key: String): Boolean {
        return remoteConfig.getBoolean(key)
    }
}

/**
 * The Remote Config key for the push-data flag.
 */
const val KEY_CUSTOMER_IO_ENABLED = "send_customer_io_push_data"
