/*
 * Starts the app process in a fixed order: it publishes itself as INSTANCE and as the shared
 * appContext, installs DalratraLogger as commonLogger, starts Koin, then builds the Segment
 * singleton, starts the Kochava tracker and opens an install-referrer connection whose callbacks
 * do nothing.
 */
package com.dalratra.app.androidApp

import android.app.Application
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.dalratra.app.androidApp.util.DalratraLogger
import com.dalratra.app.shared.EnvConfigFields
import com.dalratra.app.shared.commonLogger
import com.dalratra.app.shared.di.initKoin
import com.kochava.tracker.Tracker
import com.russhwolf.settings.appContext
import com.segment.analytics.Analytics

class DalratraApp : Application() {

    lateinit var referrerClient: InstallReferrerClient

    override fun onCreate() {
        super.onCreate()
        INSTANCE = this
        appContext = this
        commonLogger = DalratraLogger()
        initKoin()

        // Segment keeps one singleton per process; AppHost.endSegment clears it after each test,
        // so the next start can set it again.
        Analytics.setSingletonInstance(Analytics.Builder(this, BuildConfig.SEGMENT_KEY).build())
        Tracker.getInstance().startWithAppGuid(this, EnvConfigFields.instance.KOCHAVA_APP_GUID)

        referrerClient = InstallReferrerClient.newBuilder(this).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {}

            override fun onInstallReferrerServiceDisconnected() {}
        })
    }

    companion object {
        lateinit var INSTANCE: DalratraApp
    }
}
