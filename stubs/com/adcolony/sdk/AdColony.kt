// Stand-in for the AdColony ads SDK (com.adcolony.sdk), which is not served: only the members the
// app calls. A request fills for a zone that configure() was given, else it is not filled.
package com.adcolony.sdk

import android.content.Context
import android.util.Log

object AdColony {
    private var zones = emptySet<String>()
    private var options: AdColonyAppOptions? = null

    @JvmStatic
    fun getAppOptions() = options

    @JvmStatic
    fun configure(context: Context, options: AdColonyAppOptions, appId: String, vararg zoneIds: String): Boolean {
        this.options = options
        zones = zoneIds.toSet()
        Log.i("AdColony", "configured $appId for ${zones.joinToString()}")
        return true
    }

    @JvmStatic
    fun setAppOptions(options: AdColonyAppOptions): Boolean {
        this.options = options
        return true
    }

    @JvmStatic
    fun requestInterstitial(zoneId: String, listener: AdColonyInterstitialListener, options: AdColonyAdOptions): Boolean {
        if (zoneId in zones) listener.onRequestFilled(AdColonyInterstitial(zoneId, listener))
        else listener.onRequestNotFilled(AdColonyZone(zoneId))
        return true
    }
}

class AdColonyAppOptions {
    private var userId: String? = null

    fun getUserID() = userId

    fun setUserID(id: String) = apply { userId = id }

    fun setKeepScreenOn(keepScreenOn: Boolean) = this
}

/** The dialogs around an ad; no ad is played here, so they are never shown. */
class AdColonyAdOptions {
    fun enableConfirmationDialog(enable: Boolean) = this

    fun enableResultsDialog(enable: Boolean) = this
}

class AdColonyZone(val zoneID: String)

/** A filled ad; showing it plays nothing here and closes it at once. */
class AdColonyInterstitial(val zoneID: String, private val listener: AdColonyInterstitialListener) {
    val isExpired = false

    fun show(): Boolean {
        Log.i("AdColony", "showing an ad of $zoneID")
        listener.onClosed(this)
        return true
    }
}

abstract class AdColonyInterstitialListener {
    abstract fun onRequestFilled(ad: AdColonyInterstitial)

    open fun onRequestNotFilled(zone: AdColonyZone) {}

    open fun onClosed(ad: AdColonyInterstitial) {}

    open fun onExpiring(ad: AdColonyInterstitial) {}
}
