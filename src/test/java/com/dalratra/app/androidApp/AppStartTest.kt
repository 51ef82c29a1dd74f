/*
 * Launches the app once and checks three things: the stored base URL is the default, the WebView
 * last loaded that URL, and each of the four page object names maps to its interface class.
 */
package com.dalratra.app.androidApp

import android.webkit.WebView
import com.dalratra.app.androidApp.web.AdjoeWebInterface
import com.dalratra.app.androidApp.web.DalratraWebInterface
import com.dalratra.app.androidApp.web.SegmentWebInterface
import com.dalratra.app.androidApp.web.adcolony.AdcolonyWebInterface
import com.dalratra.app.shared.Platform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppStartTest : AppHost() {
    @Test
    fun startLoadsBaseUrlAndRegistersTheBridges() {
        // launch() runs setup() and idles the main looper, so the load made during creation is
        // already recorded by the shadow.
        val webView = shadowOf(launch().get().findViewById<WebView>(R.id.mainWebView))

        assertEquals("https://dalratra.com", Platform.instance.currentBaseUrl)
        assertEquals(Platform.instance.currentBaseUrl, webView.lastLoadedUrl)
        assertTrue(webView.getJavascriptInterface("DalratraApp") is DalratraWebInterface)
        assertTrue(webView.getJavascriptInterface("DalratraAdjoe") is AdjoeWebInterface)
        assertTrue(webView.getJavascriptInterface("DalratraSegment") is SegmentWebInterface)
        assertTrue(webView.getJavascriptInterface("DalratraAdColony") is AdcolonyWebInterface)
    }
}
