package com.dalratra.app.shared

import com.dalratra.app.shared.util.CommonLogger
import com.russhwolf.settings.Settings
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.koin.core.context.GlobalContext

/**
 * The app's URLs, kept in the shared Settings store so that they outlive a restart.
 */
class Platform {
    private val settings = Settings()

    var currentBaseUrl: String
        get() = settings.getString(KEY_BASE_URL, DEFAULT_BASE_URL)
        set(value) = settings.putString(KEY_BASE_URL, value)

    /** The base URL without its scheme, e.g. "dalratra.com". */
    val schemeLessUrl: String
        get() = currentBaseUrl.substringAfter("://")

    /** Where push metrics go; a setting, so that another server can take them. */
    val customerIOTrackingUrl: String
        get() = settings.getString(KEY_CUSTOMER_IO_TRACKING_URL, DEFAULT_CUSTOMER_IO_TRACKING_URL)

    companion object {
        const val KEY_BASE_URL = "current_base_url"
        const val DEFAULT_BASE_URL = "https://dalratra.com"
        const val KEY_CUSTOMER_IO_TRACKING_URL = "customer_io_tracking_url"
        const val DEFAULT_CUSTOMER_IO_TRACKING_URL = "https://track.customer.io"

        /** The one Platform that Koin holds. */
        val instance: Platform
            get() = GlobalContext.get().get()
    }
}

val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
val uiDispatcher: CoroutineDispatcher = Dispatchers.Main

/** Set by the app at start; getCommonLogger() hands on the same logger. */
lateinit var commonLogger: CommonLogger
