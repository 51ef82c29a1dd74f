/*
 * Registers one shared CustomerIOAPI in Koin, built with the injected Platform.
 */
package com.dalratra.app.shared.network

import org.koin.dsl.module

val networkModule = module {
    single { CustomerIOAPI(get()) }
}
