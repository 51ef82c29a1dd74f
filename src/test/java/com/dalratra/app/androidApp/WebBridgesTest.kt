/*
 * Calls the four JavaScript objects that MainActivity registers on the WebView, each call made on
 * one background thread, as the page's JavaScript would call them. page() runs a block on that
 * thread and waits for its result, so an assertion failing inside it still fails the test, wrapped
 * in an ExecutionException. Work that the bridges hand back to the main thread is then awaited
 * with idleMain. Results are checked through the SDKs' own state (Segment traits, AdColony
 * options), Robolectric's shadows and the log tags the SDKs write.
 */
package com.dalratra.app.androidApp

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import com.adcolony.sdk.AdColony
import com.dalratra.app.androidApp.web.AdjoeWebInterface
import com.dalratra.app.androidApp.web.DalratraWebInterface
import com.dalratra.app.androidApp.web.SegmentWebInterface
import com.dalratra.app.androidApp.web.adcolony.AdcolonyWebInterface
import com.dalratra.app.shared.Platform
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.kochava.tracker.Tracker
import com.segment.analytics.Analytics
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** The page's four JavaScript objects, as MainActivity registers them, called off the main thread. */
class WebBridgesTest : AppHost() {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    /**
     * A single thread for every page call, so calls run one at a time in the order they are made.
     */
    private val pageThread = Executors.newSingleThreadExecutor()

    @Before
    fun open() {
        activity = launch().get()
        webView = activity.findViewById<WebView>(R.id.mainWebView)!!
    }

    private fun <T> page(call: () -> T): T = pageThread.submit(Callable<T> { call() }).get()

    private inline fun <reified T> bridge(name: String) = shadowOf(webView).getJavascriptInterface(name) as T

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * Segment's current traits, read again on each access.
     */
    private val segmentTraits get() = Analytics.with(app).analyticsContext.traits()

    @Test
    fun onUserIdSetsTheUserEverywhereAndInitialisesAdjoeOnce() {
        val adjoe = bridge<AdjoeWebInterface>("DalratraAdjoe")
        // Before any user id, all three offerwall checks are false, opening and showing the teaser
        // start nothing, and the two actions leave exactly two FirebaseCrashlytics log entries.
        page {
            assertFalse(adjoe.canShowOfferwall() || adjoe.hasAcceptedTOS() || adjoe.hasAcceptedUsagePermission())
            adjoe.openAdjoe()
            adjoe.teaserShown()
        }
        idleMain()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseCrashlytics").size)

        val dalratra = bridge<DalratraWebInterface>("DalratraApp")
        page { dalratra.onUserId("u1") }
        // The token is awaited on the page thread because Tasks.await throws on the main thread.
        val token = page { Tasks.await(FirebaseMessaging.getInstance().token) }
        // onUserId fans out asynchronously, so the looper runs until Segment holds the id and the
        // page has been sent JavaScript.
        idleMain { segmentTraits.userId() == "u1" && shadowOf(webView).lastEvaluatedJavascript != null }
        assertTrue("user id u1" in logs("FirebaseAnalytics"))
        // The page learns the FCM token through a call to window.$nuxt.$fcmTokenChange with the
        // token quoted.
        assertEquals("window.\$nuxt.\$fcmTokenChange('$token')", shadowOf(webView).lastEvaluatedJavascript)
        assertEquals("u1", segmentTraits.userId())
        assertEquals("u1", AdColony.getAppOptions()?.getUserID())
        assertEquals(listOf("initialised for user u1"), logs("Adjoe"))

        page { dalratra.onUserId("u2") }
        // A second id reaches AdColony's options, but Adjoe's log still shows only the first
        // initialisation, so Adjoe is not initialised again.
        idleMain { AdColony.getAppOptions()?.getUserID() == "u2" }
        assertEquals(listOf("initialised for user u1"), logs("Adjoe"))

        page {
            assertTrue(adjoe.canShowOfferwall() && adjoe.hasAcceptedTOS() && adjoe.hasAcceptedUsagePermission())
            adjoe.openAdjoe()
            adjoe.teaserShown()
            // The log reads May 03 of 1990, which fits 3 as the day and 4 as a zero-based month.
            adjoe.onUserProfile("female", 3, 4, 1990)
        }
        idleMain()
        // With a user set, openAdjoe starts the offerwall activity and logs an
        // adjoeOfferwallOpened event.
        assertEquals("io.adjoe.sdk.OFFERWALL", shadowOf(app).nextStartedActivity.action)
        assertTrue(logs("FirebaseAnalytics").any { it.startsWith("event adjoeOfferwallOpened") })
        assertTrue("user event 14" in logs("Adjoe"))
        val profile = logs("Adjoe").last()
        assertTrue(profile, profile.startsWith("profile FEMALE") && "May 03" in profile && profile.endsWith("1990"))
    }

    @Test
    fun emptyUserIdOnlyResetsSegment() {
        val anonymousId = segmentTraits.anonymousId()
        // An empty id only resets Segment: its anonymous id changes, Firebase Analytics logs
        // nothing and the page is sent no JavaScript.
        page { bridge<DalratraWebInterface>("DalratraApp").onUserId("") }
        idleMain { segmentTraits.anonymousId() != anonymousId }
        assertNotEquals(anonymousId, segmentTraits.anonymousId())
        assertTrue(logs("FirebaseAnalytics").isEmpty())
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun openInExternalBrowserStartsAView() {
        page { bridge<DalratraWebInterface>("DalratraApp").openInExternalBrowser("https://example.com/a") }
        idleMain { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://example.com/a"), intent.data)
        // Flags are compared exactly: NO_HISTORY and NEW_TASK, and nothing else.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    @Test
    fun idsReachThePage() {
        val dalratra = bridge<DalratraWebInterface>("DalratraApp")
        page {
            // The page gets the tracker's own Kochava device id, and it is not empty.
            assertEquals(Tracker.getInstance().deviceId, dalratra.getKochavaDeviceId())
            assertTrue(dalratra.getKochavaDeviceId().isNotEmpty())
            // getTracking returns JSON whose advertisingId must equal what AdvertisingIdClient
            // reports.
            val tracking = Json.parseToJsonElement(dalratra.getTracking()).jsonObject
            assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).id, tracking["advertisingId"]!!.jsonPrimitive.content)
            assertEquals("", dalratra.getInstallReferrer())
            val installationId = dalratra.getInstallationId()
            val analyticsId = dalratra.getFirebaseAnalyticsInstanceId()
            // The installation id and the Analytics instance id must both be non-empty, must
            // differ and must stay the same on a second call.
            assertTrue(installationId.isNotEmpty() && analyticsId.isNotEmpty() && installationId != analyticsId)
            assertEquals(installationId, dalratra.getInstallationId())
            assertEquals(analyticsId, dalratra.getFirebaseAnalyticsInstanceId())
        }
        val segment = bridge<SegmentWebInterface>("DalratraSegment")
        // The Segment bridge returns the anonymous id held in Segment's traits, the same on each
        // call.
        val anonymousId = page { segment.getAnonymousUserId() }
        assertEquals(segmentTraits.anonymousId(), anonymousId)
        assertEquals(anonymousId, page { segment.getAnonymousUserId() })
    }

    @Test
    fun setDefaultUrlIsKeptAndFollowed() {
        // The page's new default URL is kept in Settings, so both Koin's Platform and a freshly
        // made Platform read it back.
        page { bridge<DalratraWebInterface>("DalratraApp").setDefaultUrl("https://beta.dalratra.com") }
        assertEquals("https://beta.dalratra.com", Platform.instance.currentBaseUrl)
        assertEquals("https://beta.dalratra.com", Platform().currentBaseUrl)

        val button = activity.findViewById<View>(R.id.loadDalratra)!!
        // After the change the old host counts as off-site and shows the button, while the new
        // host hides it.
        webView.webViewClient.onPageFinished(webView, "https://dalratra.com/shop")
        assertEquals(View.VISIBLE, button.visibility)
        webView.webViewClient.onPageFinished(webView, "https://beta.dalratra.com/shop")
        assertEquals(View.GONE, button.visibility)
    }

    @Test
    fun adColonyConfiguresOnceAndAnswersThePage() {
        val adColony = bridge<AdcolonyWebInterface>("DalratraAdColony")
        // The JSON is cut off before the array and object close, so AdColony stays uninitialised.
        page { adColony.initializeAdColony("{\"zones\":[\"z1\"") }
        assertFalse(adColony.isAdColonyInitialized())
        page { adColony.initializeAdColony("{\"zones\":[\"z1\"],\"userId\":\"u1\"}") }
        assertTrue(adColony.isAdColonyInitialized())
        assertEquals("u1", AdColony.getAppOptions()?.getUserID())
        // A second initialisation is ignored: the user stays u1 and zone z2 is never configured.
        page { adColony.initializeAdColony("{\"zones\":[\"z2\"],\"userId\":\"u2\"}") }
        assertEquals("u1", AdColony.getAppOptions()?.getUserID())

        page { adColony.canShowAdColonyAd("{\"zoneId\":\"z2\"}") }
        // The answer comes back as a javascript: URL loaded on the main thread: false for z2,
        // which was never configured, then true for z1.
        idleMain { shadowOf(webView).lastLoadedUrl.startsWith("javascript:") }
        assertEquals("javascript:DalratraAdColony.onAdColonyResponse(false)", shadowOf(webView).lastLoadedUrl)
        page { adColony.canShowAdColonyAd("{\"zoneId\":\"z1\"}") }
        idleMain { shadowOf(webView).lastLoadedUrl.endsWith("(true)") }
        assertEquals("javascript:DalratraAdColony.onAdColonyResponse(true)", shadowOf(webView).lastLoadedUrl)

        page { adColony.showAdColonyAd() }
        // Showing plays the z1 ad, which closes at once, and closing clears the bridge's ad.
        idleMain { adColony.ad == null }
        // Exactly two AdColony log lines: one configure with the app id for z1 and one show; the
        // rejected calls left none.
        assertEquals(listOf("configured YOUR_ADCOLONY_APP_ID for z1", "showing an ad of z1"), logs("AdColony"))
    }
}
