/*
 * Lets page JavaScript read the Segment anonymous user ID from the analytics instance's stored
 * traits.
 */
package com.dalratra.app.androidApp.web

import android.webkit.JavascriptInterface
import com.segment.analytics.Analytics

class SegmentWebInterface(private val analytics: Analytics) {

    @JavascriptInterface
    fun getAnonymousUserId(): String = analytics.analyticsContext.traits().anonymousId()

}
