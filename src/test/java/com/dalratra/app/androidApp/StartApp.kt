package com.dalratra.app.androidApp

import android.webkit.WebView
import com.dalratra.app.shared.Platform
import com.russhwolf.settings.Settings
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: starts the app in Robolectric from the launcher intent, as a phone would, and prints
 * what the WebView loaded. -Dcio.url points push tracking at another server; -Dcio.id and
 * -Dcio.token open the app as from a push notification.
 */
class StartApp : AppHost() {
    @Test
    fun start() {
        System.getProperty("cio.url")?.let { Settings().putString(Platform.KEY_CUSTOMER_IO_TRACKING_URL, it) }
        val intent = launcherIntent()
        System.getProperty("cio.id")?.let { intent.putExtra("CIO-Delivery-ID", it) }
        System.getProperty("cio.token")?.let { intent.putExtra("CIO-Delivery-Token", it) }
        val webView = launch(intent).get().findViewById<WebView>(R.id.mainWebView)
        if (intent.hasExtra("CIO-Delivery-ID")) idleMain { false } // gives the push-open request its time
        println("loaded: ${shadowOf(webView).lastLoadedUrl}")
        for (name in listOf("DalratraApp", "DalratraAdjoe", "DalratraSegment", "DalratraAdColony")) {
            println("JavaScript object $name: ${shadowOf(webView).getJavascriptInterface(name)?.javaClass?.name}")
        }
    }
}
