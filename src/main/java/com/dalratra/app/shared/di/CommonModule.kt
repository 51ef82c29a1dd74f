/*
 * Koin definitions shared across platforms: one SharedFirebase, CustomerIOHandler and Platform
 * each, plus coroutine scopes looked up by the dispatcher name constants.
 */
package com.dalratra.app.shared.di

import com.dalratra.app.shared.Platform
import com.dalratra.app.shared.customerio.CustomerIOHandler
import com.dalratra.app.shared.defaultDispatcher
import com.dalratra.app.shared.firebase.SharedFirebase
import com.dalratra.app.shared.uiDispatcher
import kotlinx.coroutines.CoroutineScope
import org.koin.dsl.module
import org.koin.core.qualifier.named

const val DEFAULT_DISPATCHER = "defaultDispatcher"
const val UI_DISPATCHER = "uiDispatcher"

val commonModule = module {

    single { SharedFirebase() }
    single { CustomerIOHandler() }

    // Factory builds a new scope on every lookup, so callers don't share cancellation.
    factory (named(DEFAULT_DISPATCHER)) {
        CoroutineScope(defaultDispatcher)
    }
    factory (named(UI_DISPATCHER)) {
        CoroutineScope(uiDispatcher)
    }
    single { Platform() }
}
