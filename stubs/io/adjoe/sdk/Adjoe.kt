// Stand-in for the adjoe offerwall SDK (io.adjoe.sdk), which is not served: only the members the
// app calls. init() initialises it; before that its calls throw AdjoeNotInitializedException.
package io.adjoe.sdk

import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.Date

/**
 * Keeps initialisation as the user id taken from Options in init, so sendUserEvent, setProfile and
 * getOfferwallIntent throw AdjoeNotInitializedException until init has run; getOfferwallIntent
 * also tells the set offerwall listener it opened, and the three can/has checks only report
 * initialisation.
 */
object Adjoe {
    private const val TAG = "Adjoe"
    private var userId: String? = null
    private var offerwallListener: AdjoeOfferwallListener? = null

    @JvmStatic
    fun isInitialized() = userId != null

    @JvmStatic
    fun init(context: Context, sdkHash: String, options: Options, listener: AdjoeInitialisationListener) {
        userId = options.userId
        Log.i(TAG, "initialised for user $userId")
        listener.onInitialisationFinished()
    }

    @JvmStatic
    fun setOfferwallListener(listener: AdjoeOfferwallListener) {
        offerwallListener = listener
    }

    @JvmStatic
    fun getOfferwallIntent(context: Context): Intent {
        checkInitialized()
        offerwallListener?.onOfferwallOpened("offerwall")
        return Intent("io.adjoe.sdk.OFFERWALL").setPackage(context.packageName)
    }

    @JvmStatic
    fun sendUserEvent(context: Context, event: Int, subId: String?, params: AdjoeParams) {
        checkInitialized()
        Log.i(TAG, "user event $event")
    }

    @JvmStatic
    fun setProfile(context: Context, externalUserId: String, gender: AdjoeGender?, birthday: Date) {
        checkInitialized()
        Log.i(TAG, "profile $gender $birthday")
    }

    @JvmStatic
    fun canShowOfferwall(context: Context) = isInitialized()

    @JvmStatic
    fun hasAcceptedTOS(context: Context) = isInitialized()

    @JvmStatic
    fun hasAcceptedUsagePermission(context: Context) = isInitialized()

    private fun checkInitialized() {
        if (!isInitialized()) throw AdjoeNotInitializedException("adjoe is not initialised")
    }

    class Options {
        internal var userId: String? = null

        fun setUserId(id: String) = apply { userId = id }
    }
}

enum class AdjoeGender { MALE, FEMALE }

class AdjoeParams private constructor() {
    class Builder {
        fun build() = AdjoeParams()
    }
}

open class AdjoeException(message: String) : Exception(message)

class AdjoeNotInitializedException(message: String) : AdjoeException(message)

interface AdjoeInitialisationListener {
    fun onInitialisationFinished()

    fun onInitialisationError(e: Exception?)
}

interface AdjoeOfferwallListener {
    fun onOfferwallOpened(type: String)

    fun onOfferwallClosed(type: String)
}
