/*
 * Each call wraps the default Firebase Remote Config instance in a new SharedRemoteConfig.
 */
package com.dalratra.app.shared.firebase

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig

class SharedFirebase {
    fun getRemoteConfig() = SharedRemoteConfig(Firebase.remoteConfig)
}
