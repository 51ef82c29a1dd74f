/*
 * Exposes methods to JavaScript running in a WebView. Two of them turn page calls into events on
 * the shared flow. The other getters return device and install identifiers as plain strings, and
 * one setter replaces the platform's current base URL. Events are emitted from a private coroutine
 * scope, so the bridge call returns without waiting for collectors. The getters run on the calling
 * bridge thread, and several block there.
 */
package com.dalratra.app.androidApp.web

import android.webkit.JavascriptInterface
import com.dalratra.app.androidApp.DalratraApp
import com.dalratra.app.androidApp.event.Event
import com.dalratra.app.androidApp.event.OnUserID
import com.dalratra.app.androidApp.event.OpenInExternalBrowser
import com.dalratra.app.androidApp.web.model.TrackingModel
import com.dalratra.app.shared.Platform
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.tasks.Tasks
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.installations.FirebaseInstallations
import com.kochava.tracker.Tracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.concurrent.Executors

class DalratraWebInterface(private val eventFlow: MutableSharedFlow<Event>) {

    /**
     * A single background thread runs every emit, so a suspending emit never holds up the
     * JavaScript caller.
     */
    private val eventScope = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())


    @JavascriptInterface
    fun onUserId(userId: String) {
        eventScope.launch { eventFlow.emit(OnUserID(userId)) }
    }

    @JavascriptInterface
    fun openInExternalBrowser(url: String) {
        eventScope.launch { eventFlow.emit(OpenInExternalBrowser(url)) }
    }

    @JavascriptInterface
    fun getKochavaDeviceId(): String {
        // Returns an empty string until the tracker has started, instead of reading an ID that is
        // not yet there.
        return if (Tracker.getInstance().isStarted) Tracker.getInstance().deviceId else ""
    }

    @JavascriptInterface
    fun getTracking(): String {
        // getAdvertisingIdInfo blocks on a service call. The result is handed to the page as JSON
        // text.
        val model = TrackingModel(
            AdvertisingIdClient.getAdvertisingIdInfo(DalratraApp.INSTANCE).id,
        )
        return Json.encodeToString(model)
    }

    @JavascriptInterface
    fun getInstallReferrer(): String {
        // Gives an empty string while the referrer client is not ready.
        return if (DalratraApp.INSTANCE.referrerClient.isReady) DalratraApp.INSTANCE.referrerClient.installReferrer.installReferrer else ""
    }

    @JavascriptInterface
    fun setDefaultUrl(newUrl: String) {
        Platform.instance.currentBaseUrl = newUrl
    }

    @JavascriptInterface
    fun getInstallationId(): String = Tasks.await(FirebaseInstallations.getInstance().id)

    @JavascriptInterface
    fun getFirebaseAnalyticsInstanceId(): String = Tasks.await(FirebaseAnalytics.getInstance(DalratraApp.INSTANCE).appInstanceId)

}
