/*
 * Exposes Adjoe SDK operations to WebView JavaScript through @JavascriptInterface methods. Calls
 * needing a Context go through the injected runWithContext callback, while the status queries and
 * the teaser event use DalratraApp.INSTANCE. The status queries check Adjoe.isInitialized() first
 * and short-circuit to false. openAdjoe and teaserShown instead catch the SDK's exceptions and log
 * them.
 */
package com.dalratra.app.androidApp.web

import android.content.Context
import android.webkit.JavascriptInterface
import com.dalratra.app.androidApp.DalratraApp
import com.dalratra.app.androidApp.util.DalratraLogger
import io.adjoe.sdk.Adjoe
import io.adjoe.sdk.AdjoeException
import io.adjoe.sdk.AdjoeGender
import io.adjoe.sdk.AdjoeNotInitializedException
import io.adjoe.sdk.AdjoeParams
import java.util.Calendar

class AdjoeWebInterface(private val runWithContext: (f: (context: Context) -> Unit) -> Unit, private val logger: DalratraLogger) {

    @JavascriptInterface
    fun openAdjoe() {
        runWithContext { context ->
            try {
                // Both SDK exception types are logged rather than propagated back through the
                // bridge.
                Adjoe.getOfferwallIntent(context).let {
                    context.startActivity(it)
                }
            } catch (e: AdjoeNotInitializedException) {
                logger.logE(e)
            } catch (e: AdjoeException) {
                logger.logE(e)
            }
        }
    }

    @JavascriptInterface
    fun teaserShown() {
        try {
            // 14: user event type for the shown teaser
            Adjoe.sendUserEvent(DalratraApp.INSTANCE, 14, null, AdjoeParams.Builder().build())
        } catch (e: AdjoeNotInitializedException) {
            logger.logE(e)
        }
    }

    @JavascriptInterface
    fun onUserProfile(sex: String?, day: Int, month: Int, year: Int) {
        // Any value other than these exact lowercase strings, including null, leaves the gender
        // null.
        val gender = when(sex) {
            "male" -> AdjoeGender.MALE
            "female" -> AdjoeGender.FEMALE
            else -> null
        }
        // The bridge hands JavaScript numbers only to primitive parameters; the time of day is the
        // current time.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        // Calendar.MONTH is zero-based, so January must arrive as 0. Under the default lenient
        // calendar, month 12 rolls into January of the following year.
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, day)
        val time = calendar.time

        // When the SDK is uninitialized, the profile is dropped without logging.
        if(Adjoe.isInitialized()) {
            runWithContext { context ->
                Adjoe.setProfile(context, "", gender, time)
            }
        }
    }

    @JavascriptInterface
    fun canShowOfferwall(): Boolean =
        Adjoe.isInitialized() && Adjoe.canShowOfferwall(DalratraApp.INSTANCE)

    @JavascriptInterface
    fun hasAcceptedTOS(): Boolean =
        Adjoe.isInitialized() && Adjoe.hasAcceptedTOS(DalratraApp.INSTANCE)

    @JavascriptInterface
    fun hasAcceptedUsagePermission(): Boolean =
        Adjoe.isInitialized() && Adjoe.hasAcceptedUsagePermission(DalratraApp.INSTANCE)


}
