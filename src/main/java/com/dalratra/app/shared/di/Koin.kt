/*
 * Starts the global Koin context with the common and network modules and returns it.
 */
package com.dalratra.app.shared.di

import com.dalratra.app.shared.network.networkModule
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin

fun initKoin(): KoinApplication =
    startKoin { modules(commonModule, networkModule) }
