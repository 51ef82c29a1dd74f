package com.dalratra.app.shared

/**
 * The vendors' keys; placeholders here, as BuildConfig.SEGMENT_KEY is.
 */
class EnvConfigFields {
    val ADCOLONY_APPID = "YOUR_ADCOLONY_APP_ID"
    val ADJOE_HASH = "YOUR_ADJOE_SDK_HASH"
    val KOCHAVA_APP_GUID = "YOUR_KOCHAVA_APP_GUID"

    companion object {
        val instance = EnvConfigFields()
    }
}
