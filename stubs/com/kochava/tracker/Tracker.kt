// Stand-in for the Kochava tracker (com.kochava.tracker), which is not served: only the members the
// app calls. Starting it makes the device id.
package com.kochava.tracker

import android.content.Context
import java.util.UUID

class Tracker private constructor() {
    var isStarted = false
        private set
    var deviceId = ""
        private set

    fun startWithAppGuid(context: Context, appGuid: String) {
        if (isStarted) return
        deviceId = "KA" + UUID.randomUUID().toString().replace("-", "")
        isStarted = true
    }

    companion object {
        private val instance = Tracker()

        @JvmStatic
        fun getInstance() = instance
    }
}
