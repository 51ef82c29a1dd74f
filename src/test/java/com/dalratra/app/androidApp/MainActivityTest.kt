/*
 * Drives MainActivity under Robolectric and checks how it routes launch links, page navigation,
 * downloads, file choosing, page permissions, the back key and recreation. Each test calls open()
 * first, which builds the activity with setup() and idles the main looper, so controller, activity
 * and webView can only be used after it. The WebView's clients are taken from the live WebView and
 * their callbacks are called directly, some with requests built by request(). Results are read
 * back through Robolectric shadows: the last loaded URL, started activities, dialogs, registered
 * receivers and logs. AppHost stops Koin and Segment after each test, so a test may replace the
 * Segment singleton as long as it ends the old one first.
 */
package com.dalratra.app.androidApp

import android.app.Activity
import android.app.DownloadManager
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dalratra.app.androidApp.util.DownloadCompletedReceiver
import com.dalratra.app.shared.Platform
import com.segment.analytics.Analytics
import com.segment.analytics.integrations.BasePayload
import com.segment.analytics.integrations.TrackPayload
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** MainActivity's WebView and its clients, as the activity joins them. */
class MainActivityTest : AppHost() {
    /**
     * Set by open(); the getters below read through it, so touching them before open() throws.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These getters read anew on each use, so after recreate() they see the new activity and its
     * WebView.
     */
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.mainWebView)!!
    /**
     * The URL of the WebView's last loadUrl, as the shadow records it.
     */
    private val loaded get() = shadowOf(webView).lastLoadedUrl

    private fun open(intent: Intent = launcherIntent()) {
        controller = launch(intent)
    }

    /**
     * A main-frame GET with a gesture and no headers, enough to call shouldOverrideUrlLoading
     * directly.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun deepLinkOnDalratraComLoads() {
        // A VIEW link on the base host loads exactly that link at start, and a later newIntent
        // with such a link loads it too.
        open(Intent(Intent.ACTION_VIEW, Uri.parse("https://dalratra.com/x")))
        assertEquals("https://dalratra.com/x", loaded)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://dalratra.com/y")))
        idleMain()
        assertEquals("https://dalratra.com/y", loaded)
        // Neither a link on another host nor a non-web scheme on the own host replaces the page:
        // the last load stays at the previous own-site link.
        for (link in listOf("https://other.com/z", "ftp://dalratra.com/z")) {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            idleMain()
            assertEquals("https://dalratra.com/y", loaded)
        }
    }

    @Test
    fun otherHostsDeepLinkLoadsTheBaseUrl() {
        // A launch link on another host is not followed; the activity falls back to the stored
        // base URL.
        open(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.com/x")))
        assertEquals(Platform.instance.currentBaseUrl, loaded)
    }

    @Test
    fun notificationLinkLoadsOnlyOnTheOwnSite() {
        // A link on a subdomain of the own site, passed through notificationLinkIntent, loads as
        // given.
        open(MainActivity.notificationLinkIntent(app, "https://shop.dalratra.com/item"))
        assertEquals("https://shop.dalratra.com/item", loaded)
    }

    @Test
    fun foreignNotificationLinkLoadsTheBaseUrl() {
        // The own domain appearing only in the path does not make the link own-site, so the base
        // URL loads instead.
        open(MainActivity.notificationLinkIntent(app, "https://evil.example/dalratra.com"))
        assertEquals(Platform.instance.currentBaseUrl, loaded)
    }

    @Test
    fun offSitePagesShowTheButtonAndUnlockOrientation() {
        open()
        val button = activity.findViewById<View>(R.id.loadDalratra)!!
        // The finished-page callback is called by hand: an off-site URL shows the button and lets
        // the screen follow the sensor, and an own-site URL hides the button and keeps sensor
        // portrait.
        webView.webViewClient.onPageFinished(webView, "https://other.com/")
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
        webView.webViewClient.onPageFinished(webView, "https://dalratra.com/shop")
        assertEquals(View.GONE, button.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun buttonAsksThenTracksAndGoesBackOnOk() {
        val tracked = mutableListOf<BasePayload>()
        // The app's start already set a Segment singleton, which must be ended before this one,
        // whose middleware records every payload, can be set.
        endSegment()
        Analytics.setSingletonInstance(Analytics.Builder(app, BuildConfig.SEGMENT_KEY)
            .useSourceMiddleware { chain -> tracked.add(chain.payload()); chain.proceed(chain.payload()) }.build())
        open()
        // Loads an off-site page, so the button has a page to leave and the shadow records it as
        // the last load.
        webView.loadUrl("https://other.com/page")
        val button = activity.findViewById<View>(R.id.loadDalratra)!!

        button.performClick()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.exit_popup_message), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // The negative button only dismisses: the off-site page stays loaded and nothing is
        // tracked yet.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleMain()
        assertFalse(dialog.isShowing)
        assertEquals("https://other.com/page", loaded)

        button.performClick()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The track call may reach the middleware from another thread, so the looper is run until
        // a track payload shows up or five seconds pass.
        idleMain { tracked.any { it is TrackPayload } }
        assertFalse(dialog.isShowing)
        assertEquals(Platform.instance.currentBaseUrl, loaded)
        // single() also proves that leaving sent exactly one track event, and that it carries the
        // left page's URL.
        val track = tracked.single { it is TrackPayload } as TrackPayload
        assertEquals("External Site Closed", track.event())
        assertEquals("https://other.com/page", track.properties()["url"])
    }

    @Test
    fun linksStayDownloadOrOpenOutside() {
        open()
        val client = webView.webViewClient
        fun bridge() = shadowOf(webView).getJavascriptInterface("DalratraApp")
        // Another host loads in the WebView itself (false), but the DalratraApp bridge is not
        // added for it; an own-site page adds it.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://other.com/page")))
        assertNull(bridge())
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://dalratra.com/page")))
        assertNotNull(bridge())
        client.shouldOverrideUrlLoading(webView, request("https://other.com/page"))
        // Going off-site and then starting an own-site page puts the bridge back; by here exactly
        // one reload has been made, counted over all the steps above.
        client.onPageStarted(webView, "https://dalratra.com/", null) // as after the back key
        assertNotNull(bridge())
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // A .pdf link is claimed (true) and queued with DownloadManager, with the last path
        // segment as title and a type taken from the extension, so bill.pdf gives application/pdf.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://dalratra.com/files/bill.pdf")))
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The shadow numbers requests from 0, so requestCount - 1 is the id of the latest one:
        // with one request the count is 1 and the id is 0.
        val download = shadowOf(downloads.getRequest(downloads.requestCount - 1L))
        assertEquals(Uri.parse("https://dalratra.com/files/bill.pdf"), download.uri)
        assertEquals("bill.pdf", download.title)
        assertEquals("application/pdf", download.mimeType)

        // Two history entries give the WebView a page to go back to; a tel: link then goes to a
        // VIEW activity, and the WebView goes back exactly once.
        shadowOf(webView).pushEntryToHistory("https://dalratra.com/")
        shadowOf(webView).pushEntryToHistory("https://dalratra.com/page")
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123")))
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("tel:123"), view.data)
        assertEquals(1, shadowOf(webView).goBackInvocations)

        // checkActivities(true) makes startActivity throw when nothing resolves the intent; the
        // mailto: link is still claimed, goBack is not called again, and the error is logged with
        // its throwable under the FirebaseCrashlytics tag.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:a@b.c")))
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").any { it.throwable != null })
    }

    @Test
    fun finishedDownloadOpensInAViewerWhileResumed() {
        open()
        fun registered() = shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is DownloadCompletedReceiver }
        // open() registers exactly one DownloadCompletedReceiver for DOWNLOAD_COMPLETE, and
        // pause() must remove it.
        val receiver = registered().single()
        assertTrue(receiver.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        // Robolectric's DownloadManager has no media type column: the finished download's row is given here.
        var row = arrayOf<Any?>(null, null) // a failed download has no local file
        // The receiver gets this context instead of the app, so its DOWNLOAD_SERVICE lookup
        // returns a DownloadManager whose query yields one row made from row, read when the query
        // runs; reassigning row changes what the next onReceive sees.
        val finished = object : ContextWrapper(activity) {
            override fun getSystemService(name: String) = if (name != DOWNLOAD_SERVICE) super.getSystemService(name)
                else object : DownloadManager(app) {
                    override fun query(query: Query) = MatrixCursor(arrayOf(COLUMN_LOCAL_URI, COLUMN_MEDIA_TYPE))
                        .apply { addRow(row) }
                }
        }
        // Download 6 has no local file, so nothing is opened.
        receiver.broadcastReceiver.onReceive(finished, Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 6L))
        assertNull(shadowOf(app).nextStartedActivity)
        row = arrayOf("file:///sdcard/Download/a.pdf", "application/pdf")
        // A completion with no download id opens nothing, even though the row now holds a file.
        receiver.broadcastReceiver.onReceive(finished, Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        assertNull(shadowOf(app).nextStartedActivity)
        // Download 7 has a file and a type, so a VIEW intent is started for that URI with that
        // type.
        receiver.broadcastReceiver.onReceive(finished, Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L))
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("file:///sdcard/Download/a.pdf"), view.data)
        assertEquals("application/pdf", view.type)
        // Flags are compared exactly: only read permission on the URI is granted and no other flag
        // is set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.flags)

        controller.pause()
        assertTrue(registered().isEmpty())
    }

    @Test
    fun pageDownloadOpensOutside() {
        open()
        // With an empty user agent and disposition, the started VIEW intent carries the download
        // URL itself.
        shadowOf(webView).downloadListener.onDownloadStart("https://dalratra.com/f.zip", "", "", "application/zip", 1)
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://dalratra.com/f.zip"), view.data)
    }

    @Test
    fun fileChooserHandsTheChosenDocumentBack() {
        open()
        val chosen = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*", "application/pdf")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val uri = Uri.parse("content://docs/1")
        // Two rounds on one client: first the picker returns a document, then it is cancelled with
        // no data, and each round must start a fresh ACTION_OPEN_DOCUMENT whose EXTRA_MIME_TYPES
        // are the page's accept types.
        for (result in listOf(Intent().setData(uri), null)) {
            // true means the activity keeps the callback and must answer it once with the result.
            assertTrue(webView.webChromeClient!!.onShowFileChooser(webView, { chosen.add(it) }, params))
            val open = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.action)
            assertArrayEquals(arrayOf("image/*", "application/pdf"), open.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
            shadowOf(activity).receiveResult(open, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        }
        // Round one hands back exactly the chosen URI; the cancelled round still answers the
        // callback, with null.
        assertArrayEquals(arrayOf(uri), chosen[0])
        assertNull(chosen[1])
    }

    @Test
    fun pagePermissionsAreAskedGrantedOrRefused() {
        open()
        val granted = mutableListOf<Array<String>>()
        var denied = 0
        fun pageRequest(origin: String) = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted.add(resources) }
            override fun deny() { denied++ }
        }
        val request = pageRequest("https://dalratra.com")
        val chrome = webView.webChromeClient!!
        // While the app lacks its permissions, a page request from the own site asks the user for
        // MainActivity.PERMISSIONS and grants nothing yet.
        chrome.onPermissionRequest(request)
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(MainActivity.PERMISSIONS, asked.requestedPermissions)
        assertTrue(granted.isEmpty())
        // IntArray(3) is three zeros, and 0 is PERMISSION_GRANTED; the answer makes the WebView
        // reload once.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(3))
        idleMain()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // Once the permissions are granted, an own-site request gets exactly the resources it
        // asked for, and a request from another origin is denied without granting anything more.
        shadowOf(app).grantPermissions(*MainActivity.PERMISSIONS)
        chrome.onPermissionRequest(request)
        assertArrayEquals(request.resources, granted.single())
        chrome.onPermissionRequest(pageRequest("https://other.com"))
        assertEquals(1, granted.size)
        assertEquals(1, denied)

        var allowed: Boolean? = null
        // Geolocation is refused even for the own site: the callback receives allow = false.
        chrome.onGeolocationPermissionsShowPrompt("https://dalratra.com", GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        assertEquals(false, allowed)
    }

    @Test
    fun backGoesBackInTheWebViewElseLeaves() {
        open()
        shadowOf(webView).pushEntryToHistory("https://dalratra.com/a")
        shadowOf(webView).pushEntryToHistory("https://dalratra.com/b")
        // With two history entries the first back goes back in the WebView, and the second, with
        // nothing left to go back to, finishes the activity.
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webViewStateSurvivesRecreation() {
        open()
        shadowOf(webView).pushEntryToHistory("https://dalratra.com/a")
        shadowOf(webView).pushEntryToHistory("https://dalratra.com/b")
        // Saving state and recreating builds a new activity and WebView; the new WebView must hold
        // both history entries, with the last one current.
        controller.saveInstanceState(Bundle()).recreate()
        idleMain()
        val history = webView.copyBackForwardList()
        assertEquals("https://dalratra.com/b", history.currentItem?.url)
        assertEquals(2, history.size)
    }
}
