/*
 * Connects a WebView page's JavaScript to AdColony interstitial ads. The page first calls
 * initializeAdColony with JSON settings, then canShowAdColonyAd to request an ad for a zone. The
 * SDK's listener callbacks on this class store the filled ad and send the page a true or false
 * result as a javascript: URL through the shared event flow. showAdColonyAd then asks for the
 * stored ad to be shown on the main thread. The ad field is shared between the bridge threads, the
 * SDK callbacks and the main thread.
 */
package com.dalratra.app.androidApp.web.adcolony

import android.webkit.JavascriptInterface
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyZone
import com.dalratra.app.androidApp.DalratraApp
import com.dalratra.app.androidApp.event.Event
import com.dalratra.app.androidApp.event.InvokeJavascript
import com.dalratra.app.androidApp.event.InvokeOnMainThread
import com.dalratra.app.androidApp.web.adcolony.model.AdColonyInitializeModel
import com.dalratra.app.androidApp.web.adcolony.model.AdColonyShowAdOptions
import com.dalratra.app.shared.EnvConfigFields
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * This instance is passed as the listener to requestInterstitial, so the fill, close and expiry
 * callbacks for requested ads arrive here.
 */
class AdcolonyWebInterface(private val eventFlow: MutableSharedFlow<Event>) : AdColonyInterstitialListener() {
    companion object {
        const val OBJECT_NAME = "DalratraAdColony"
    }

    /**
     * Emits are launched on this single-thread scope, so the suspending emit does not block the
     * JavaScript bridge thread or the SDK callback thread.
     */
    private val eventScope = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())

    private var initialized: Boolean = false

    /**
     * This field is volatile because SDK callbacks write it while the main-thread show lambda and
     * the bridge thread read it.
     */
    @Volatile
    var ad: AdColonyInterstitial? = null

    /**
     * The page receives the result as a javascript: URL, e.g.
     * "javascript:DalratraAdColony.onAdColonyResponse(true)".
     */
    private fun buildOnAdColonyResponse(isLoaded: Boolean) = "javascript:$OBJECT_NAME.onAdColonyResponse($isLoaded)"

    @JavascriptInterface
    fun canShowAdColonyAd(json: String) {
        // An expired cached ad is cleared before a new one is requested.
        ad?.let {
            if (it.isExpired) {
                ad = null
            }
        }

        // If the JSON is malformed, the error is logged and no ad is requested, so the page never
        // gets an onAdColonyResponse for this call.
        val showAdOptions = try {
            Json.decodeFromString<AdColonyShowAdOptions>(json)
        } catch (e: Throwable) {
            e.printStackTrace()
            return
        }

        AdColony.requestInterstitial(
            showAdOptions.zoneId,
            this,
            AdColonyAdOptions()
                .enableConfirmationDialog(showAdOptions.adPreDialog)
                .enableResultsDialog(showAdOptions.adPostDialog),
        )
    }

    @JavascriptInterface
    fun initializeAdColony(json: String) {
        // Once configure has succeeded, later calls do nothing; after a failed configure the flag
        // stays false, so the page can call again.
        if (initialized) return

        val initOptions = try {
            Json.decodeFromString<AdColonyInitializeModel>(json)
        } catch (e: Throwable) {
            e.printStackTrace()
            return
        }

        try {
            AdColony.configure(
                DalratraApp.INSTANCE,
                AdColonyAppOptions().apply {
                    setUserID(initOptions.userId)
                    setKeepScreenOn(true)
                },
                EnvConfigFields.instance.ADCOLONY_APPID,
                *initOptions.zones.toTypedArray(),
            )
        } catch (e: Exception) {
            initialized = false
            return
        }
        initialized = true
    }

    @JavascriptInterface
    fun isAdColonyInitialized(): Boolean {
        return initialized
    }

    @JavascriptInterface
    fun showAdColonyAd() {
        eventScope.launch {
            eventFlow.emit(InvokeOnMainThread {
                // This does nothing if no ad was filled, or if a close or expiry has already
                // cleared it.
                ad?.show()
            })
        }
    }

    override fun onRequestFilled(ad: AdColonyInterstitial) {
        this.ad = ad
        eventScope.launch {
            eventFlow.emit(InvokeJavascript(
                buildOnAdColonyResponse(true)
            ))
        }
    }

    override fun onRequestNotFilled(zone: AdColonyZone) {
        eventScope.launch {
            eventFlow.emit(InvokeJavascript(
                buildOnAdColonyResponse(false)
            ))
        }
    }

    /**
     * The ad is cleared after it closes, so another show call does nothing until a new request is
     * filled.
     */
    override fun onClosed(ad: AdColonyInterstitial) {
        this.ad = null
    }

    /**
     * When an ad expires, the page gets false so it knows the earlier true no longer holds.
     */
    override fun onExpiring(ad: AdColonyInterstitial) {
        this.ad = null
        eventScope.launch {
            eventFlow.emit(InvokeJavascript(
                buildOnAdColonyResponse(false)
            ))
        }
    }
}
