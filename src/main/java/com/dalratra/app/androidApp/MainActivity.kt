/*
 * Hosts the app's web pages in one WebView and connects them to native services. Bridge objects
 * and the WebView callbacks turn page actions into Events on a shared flow. A collector started in
 * onCreate turns those events into JavaScript calls, external intents, and analytics or ad SDK
 * setup keyed by the user ID. The bridge objects are exposed only while the page belongs to the
 * base URL's host or one of its subdomains, and bridgesOffered records the current state so
 * page-start checks can correct it. onResume loads a deep link, a notification link or the base
 * URL, and the WebView's saved state is parked in the view model when the activity is recreated.
 */
package com.dalratra.app.androidApp

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAppOptions
import com.dalratra.app.androidApp.databinding.ActivityMainBinding
import com.dalratra.app.androidApp.event.Event
import com.dalratra.app.androidApp.event.InvokeJavascript
import com.dalratra.app.androidApp.event.InvokeOnMainThread
import com.dalratra.app.androidApp.event.OnUserID
import com.dalratra.app.androidApp.event.OpenInExternalBrowser
import com.dalratra.app.androidApp.util.DownloadCompletedReceiver
import com.dalratra.app.androidApp.util.DalratraLogger
import com.dalratra.app.androidApp.web.AdjoeWebInterface
import com.dalratra.app.androidApp.web.DalratraWebInterface
import com.dalratra.app.androidApp.web.SegmentWebInterface
import com.dalratra.app.androidApp.web.adcolony.AdcolonyWebInterface
import com.dalratra.app.shared.EnvConfigFields
import com.dalratra.app.shared.Platform
import com.dalratra.app.shared.customerio.CustomerIOHandler
import com.dalratra.app.shared.network.EventType
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.segment.analytics.Analytics
import com.segment.analytics.Properties

import io.adjoe.sdk.Adjoe
import io.adjoe.sdk.AdjoeInitialisationListener
import io.adjoe.sdk.AdjoeOfferwallListener

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import org.koin.android.ext.android.inject

class MainActivity : ComponentActivity() {

    /**
     * Nullable because it is assigned only at the end of onCreate, so the lifecycle methods below
     * reach the WebView through safe calls.
     */
    private var binding: ActivityMainBinding? = null

    /**
     * Has no replay and no buffer, so an emit waits until the collector started in onCreate takes
     * the event, and an event emitted with no collector present is dropped.
     */
    private val eventFlow = MutableSharedFlow<Event>()
    private val logger = DalratraLogger()
    private val dalratraInterface = DalratraWebInterface(eventFlow)
    /**
     * Each invocation is posted to the UI thread and receives this activity as its argument.
     */
    private val adjoeJSInterface = AdjoeWebInterface({ invocation ->
        runOnUiThread {
            invocation.invoke(this)
        }
    },logger)
    private val segmentInterface = SegmentWebInterface(Analytics.with(DalratraApp.INSTANCE))
    private val adcolonyJsInterface = AdcolonyWebInterface(eventFlow)
    /**
     * The keys are the names under which the objects appear to page JavaScript, and the same names
     * are used when offerBridges removes them.
     */
    private val bridges = mapOf(
        "DalratraApp" to dalratraInterface,
        "DalratraAdjoe" to adjoeJSInterface,
        "DalratraSegment" to segmentInterface,
        AdcolonyWebInterface.OBJECT_NAME to adcolonyJsInterface,
    )
    /**
     * Starts true to match onCreate, which adds every bridge before any page loads; offerBridges
     * keeps it in step with what the WebView currently exposes.
     */
    private var bridgesOffered = true
    private val downloadReceiver = DownloadCompletedReceiver()
    private val customerIOHandler: CustomerIOHandler by inject()
    private val viewModel: MainViewModel by viewModels()

    val event = eventFlow.asSharedFlow()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        handleNotificationClicked(intent)

        val binding = ActivityMainBinding.inflate(layoutInflater)

        // Permissions can only be requested by a launcher registered here in onCreate. When every
        // requested permission comes back granted, the page is reloaded so it can ask for the
        // media again.
        val permissionCallback =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { isGranted ->
                if (isGranted.all { it.value }) {
                    runOnUiThread {
                        binding.mainWebView.reload()
                    }
                }
            }

        binding.loadDalratra.setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(R.string.exit_popup_message)
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                    val segment = Analytics.with(this.applicationContext)
                    segment.track("External Site Closed",Properties().apply { put("url",binding.mainWebView.url) })
                    binding.mainWebView.loadUrl(Platform.instance.currentBaseUrl)
                }
                .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
        }

        // Shared by onShowFileChooser, which stores the page's callback before launching the
        // picker, and by the picker result below, which answers that callback. A cancelled pick
        // (null uri) is reported as null, and a picked file as a one-element array.
        var fileUploadCallback: ValueCallback<Array<Uri>?>? = null
        val fileUploadRequest =
            registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
                if (uri == null) fileUploadCallback?.onReceiveValue(null)
                else fileUploadCallback?.onReceiveValue(arrayOf(uri))
            }

        with(binding.mainWebView) {
            settings.apply {
                mediaPlaybackRequiresUserGesture = false
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = false
                domStorageEnabled = true
                // Appends a marker to the default user agent, so pages can tell they are running
                // inside the app.
                userAgentString = "$userAgentString dalratra.com"
            }

            webChromeClient = object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest?) {
                    // If any of PERMISSIONS is still denied, the system dialog is shown instead of
                    // deciding. Otherwise, only an origin that passes isOwnSiteLink gets the
                    // requested resources, and every other origin is denied.
                    if (PERMISSIONS.any { permission ->
                            ContextCompat.checkSelfPermission(
                                this@MainActivity,
                                permission
                            ) == PackageManager.PERMISSION_DENIED
                        }) {
                        permissionCallback.launch(PERMISSIONS)
                    } else if (isOwnSiteLink(request?.origin.toString())) {
                        request?.grant(request.resources)
                    } else {
                        request?.deny()
                    }
                }

                override fun onGeolocationPermissionsShowPrompt(
                    origin: String?,
                    callback: GeolocationPermissions.Callback?
                ) {
                    // Answers every geolocation prompt with not allowed and not remembered.
                    callback?.invoke(origin, false, false)
                }

                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>?>?,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    fileUploadCallback = filePathCallback
                    fileUploadRequest.launch(fileChooserParams?.acceptTypes)
                    // Returning true tells the WebView that this activity handles the chooser and
                    // will call filePathCallback.
                    return true
                }
            }

            webViewClient = object : WebViewClient() {
                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?
                ) {
                    // Hands the error to the default WebViewClient handling.
                    super.onReceivedSslError(view, handler, error)
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    // Back, forward and the app's own loads pass no shouldOverrideUrlLoading.
                    if (view != null && url != null && isOwnSiteLink(url) != bridgesOffered) {
                        view.offerBridges(url)
                        view.reload()
                    }
                    super.onPageStarted(view, url, favicon)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    // A null url gives null == false, which is false, so the else branch hides the
                    // button and locks portrait. The button and free rotation appear only for a
                    // known url that lacks the site's scheme-less address.
                    if (url?.contains(Platform.instance.schemeLessUrl) == false) {
                        binding.loadDalratra.visibility = View.VISIBLE
                        unlockOrientation()
                    } else {
                        binding.loadDalratra.visibility = View.GONE
                        lockOrientation()
                    }
                    super.onPageFinished(view, url)
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    val url = request?.url ?: return false
                    val urlStr = url.toString()
                    val downloadable = urlStr.endsWith(".pdf")
                    return if (urlStr.isBlank() || (Patterns.WEB_URL.matcher(urlStr)
                            .matches() && !downloadable)
                    ) {
                        // Only main-frame navigations change the bridges, so an iframe with
                        // another origin does not remove them from the hosting page.
                        if (request.isForMainFrame) binding.mainWebView.offerBridges(urlStr)
                        false
                    } else {
                        if (downloadable) {
                            val request = DownloadManager.Request(url).apply {
                                val mimeType = MimeTypeMap.getSingleton()
                                    .getMimeTypeFromExtension("pdf")
                                setMimeType(mimeType)
                                // The title is the text after the last slash, or the whole url if
                                // there is no slash.
                                setTitle(urlStr.substringAfterLast("/"))
                            }
                            val downloadManager =
                                getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                            downloadManager.enqueue(request)
                            return true
                        }
                        // Logs the url to Crashlytics so a failure below can be matched with the
                        // link that caused it.
                        FirebaseCrashlytics.getInstance().log(urlStr)
                        val intent = Intent(Intent.ACTION_VIEW).also {
                            it.data = Uri.parse(urlStr)
                        }
                        try {
                            startActivity(intent)
                            // Steps the WebView back once the other app has been started; if
                            // startActivity throws, the catch records it and the WebView stays
                            // where it is.
                            binding.mainWebView.goBack()
                        } catch (t: Throwable) {
                            FirebaseCrashlytics.getInstance().recordException(t)
                        }

                        // True in both branches, so the WebView never loads these urls itself.
                        true
                    }
                }
            }

            // Downloads the WebView cannot handle are passed to whichever app can view the url,
            // ignoring the user agent, content disposition, mime type and length.
            setDownloadListener { urlStr, _, _, _, _ ->
                val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlStr))
                try {
                    startActivity(intent)
                } catch (t: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(t)
                }
            }

            // Adds every bridge up front, which matches the initial bridgesOffered value of true.
            bridges.forEach { (name, bridge) -> addJavascriptInterface(bridge, name) }
        }



        // Collects only while the activity is at least started and suspends otherwise. The
        // collector is the only consumer of eventFlow, so emitters block or lose events while it
        // is suspended.
        lifecycleScope.launchWhenStarted {
            event.collect {
                when (it) {
                    is InvokeOnMainThread -> {
                        // Defers the invocation until the activity is resumed, even if it is only
                        // started when the event arrives.
                        lifecycleScope.launchWhenResumed {
                            it.invocation.invoke()
                        }
                    }
                    is InvokeJavascript -> {
                        // The command is loaded as a url, which runs it in the page when it is a
                        // javascript: url.
                        binding.mainWebView.loadUrl(it.command)
                    }
                    is OpenInExternalBrowser -> {
                        val intent = Intent(Intent.ACTION_VIEW).also { viewIntent ->
                            viewIntent.data = Uri.parse(it.url)
                            viewIntent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        try {
                            startActivity(intent)
                        } catch (t: Throwable) {
                            FirebaseCrashlytics.getInstance().recordException(t)
                        }
                    }
                    is OnUserID -> {
                        // An empty ID resets the Segment identity and skips the rest of this
                        // branch, so no other SDK is told about it.
                        if (it.userID.isEmpty()) {
                            Analytics.with(this@MainActivity.applicationContext).reset()
                            return@collect
                        }
                        Log.d(TAG, "user id ${it.userID}")
                        FirebaseAnalytics.getInstance(this@MainActivity)
                            .setUserId(it.userID)
                        // The token arrives on a listener callback, so posting to the WebView
                        // moves the script call onto the UI thread. The token is quoted into the
                        // script as a JavaScript string.
                        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                            binding.mainWebView.post {
                                binding.mainWebView.evaluateJavascript(
                                    "window.\$nuxt.\$fcmTokenChange('$token')",
                                    null
                                )
                            }
                        }

                        Analytics.with(this@MainActivity.applicationContext)
                            .identify(it.userID)

                        val appOptions = AdColonyAppOptions()
                        appOptions.setUserID(it.userID)
                        AdColony.setAppOptions(appOptions)

                        // Adjoe is initialised with the first non-empty ID only. Later IDs update
                        // Firebase, Segment and AdColony but not Adjoe.
                        if (!Adjoe.isInitialized()) {
                            initAdjoe(it)
                        }
                    }
                }
            }
        }

        // Stored only after every listener and collector is set up, so onResume and the other
        // lifecycle methods see a fully configured WebView.
        this.binding = binding
        setContentView(binding.root)
    }

    /**
     * The offerwall listener is attached only after Adjoe reports that initialisation finished,
     * and it logs one Firebase event per open and per close. An initialisation error is logged
     * when an exception is present.
     */
    fun initAdjoe(id: OnUserID) {
        Adjoe.init(
            this,
            EnvConfigFields.instance.ADJOE_HASH,
            Adjoe.Options().setUserId(id.userID),
            object : AdjoeInitialisationListener {
                override fun onInitialisationFinished() {
                    Adjoe.setOfferwallListener(object : AdjoeOfferwallListener {
                        override fun onOfferwallOpened(type: String) {
                            FirebaseAnalytics.getInstance(this@MainActivity)
                                .logEvent("adjoeOfferwallOpened", null)
                        }

                        override fun onOfferwallClosed(type: String) {
                            FirebaseAnalytics.getInstance(this@MainActivity)
                                .logEvent("adjoeOfferwallClosed", null)
                        }
                    })
                }

                override fun onInitialisationError(e: Exception?) {
                    e?.let { logger.logE(it) }
                }
            })
    }

    companion object {
        /**
         * The runtime permissions checked before any page media request is granted, and requested
         * together through permissionCallback.
         */
        val PERMISSIONS = arrayOf(
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
        private val TAG = MainActivity::class.simpleName

        /**
         * Builds an intent whose link extra onResume loads only if it passes isOwnSiteLink and the
         * WebView has no page yet.
         */
        fun notificationLinkIntent(context: Context, link: String) =
            Intent(context, MainActivity::class.java).apply { putExtra(USERCOM_LINK_KEY, link) }

        const val USERCOM_LINK_KEY = "link"
    }


    override fun onResume() {
        // Registered here and unregistered in onPause, so download-complete broadcasts are
        // received only while the activity is in the foreground.
        registerReceiver(
            downloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )
        // A deep link wins. Otherwise a page is loaded only when the WebView has no url, which
        // keeps an existing or restored page from being replaced on every resume.
        if (!handleDeeplink(intent)) {
            val rootLink = binding?.mainWebView?.url
            if (rootLink.isNullOrEmpty()) {
                val rootLinkExtra = intent.extras?.getString(USERCOM_LINK_KEY)
                    ?.takeIf { isOwnSiteLink(it) }
                // The load is posted to the WebView's queue and falls back to the base URL when
                // the extra is missing or points off the site.
                binding?.mainWebView?.post {
                    val baseUrl = rootLinkExtra ?: Platform.instance.currentBaseUrl
                    Log.d(TAG, "Loading url $baseUrl")
                    binding?.mainWebView?.loadUrl(baseUrl)
                }
            }
        }


        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(downloadReceiver)
    }

    /**
     * Only pages of the own site get the JavaScript objects. The WebView takes a change from the next
     * page it starts, so this is called before a navigation, or followed by a reload.
     */
    private fun WebView.offerBridges(url: String) {
        // Re-adding a name that is already registered replaces the object. Removing a name that is
        // not registered is harmless, so the loop does not need the previous state.
        bridgesOffered = isOwnSiteLink(url)
        bridges.forEach { (name, bridge) ->
            if (bridgesOffered) addJavascriptInterface(bridge, name) else removeJavascriptInterface(name)
        }
    }

    private fun isOwnSiteLink(link: String): Boolean {
        val uri = Uri.parse(link)
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "https" && scheme != "http") return false
        val host = uri.host ?: return false
        val baseHost = Uri.parse(Platform.instance.currentBaseUrl).host ?: return false
        return host.equals(baseHost, ignoreCase = true) ||
            host.endsWith(".$baseHost", ignoreCase = true)
    }

    private fun handleDeeplink(intent: Intent?): Boolean {
        // Only an http or https link whose host exactly matches the fixed host counts; a subdomain
        // of that host does not.
        val deeplink = intent?.data?.takeIf { it.host == "dalratra.com" && (it.scheme == "https" || it.scheme == "http") }
        if (deeplink != null) {
            binding?.mainWebView?.post {
                // Clears the current document before loading the deep link, so the old page is not
                // shown while the new one loads.
                binding?.mainWebView?.loadUrl("javascript:document.open();document.close();")
                binding?.mainWebView?.loadUrl(deeplink.toString())
            }
            // Clears the data so the next onResume does not load the same link again.
            intent?.data = null
            return true
        }
        return false
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleNotificationClicked(intent)
        handleDeeplink(intent)
    }

    private fun handleNotificationClicked(intent: Intent?) {
        // An OPENED event is tracked only when the extras hold both a delivery ID and a device ID.
        if (intent?.extras?.containsKey(CustomerIOHandler.KEY_DELIVERY_ID) == true) {
            if (intent.extras?.containsKey(CustomerIOHandler.KEY_DEVICE_ID) == true) {
                //track event
                customerIOHandler.trackEvent(
                    mapOf(
                        CustomerIOHandler.KEY_DELIVERY_ID to intent.extras?.getString(CustomerIOHandler.KEY_DELIVERY_ID),
                        CustomerIOHandler.KEY_DEVICE_ID to intent.extras?.getString(CustomerIOHandler.KEY_DEVICE_ID)
                    ),
                    EventType.OPENED
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The WebView state goes into the view model, not outState, so it survives recreation only
        // while the view model does, as on a configuration change.
        val bundle = Bundle()
        binding?.mainWebView?.saveState(bundle)
        viewModel.setWebViewState(bundle)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // The stored state is restored only when the view model hands one back; a null result
        // leaves the WebView empty for onResume to fill.
        viewModel.removeWebViewState()?.let {
            binding?.mainWebView?.restoreState(it)
        }

    }

    override fun onBackPressed() {
        // Back steps through the WebView's history first and leaves the activity only when there
        // is no earlier page.
        if (binding?.mainWebView?.canGoBack() == true) {
            binding?.mainWebView?.goBack()
        } else {
            super.onBackPressed()
        }
    }

    fun lockOrientation() {
        // Used by onPageFinished on the site's own pages: portrait, either way up, following the
        // sensor.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }

    fun unlockOrientation() {
        // Lets the sensor choose any orientation, as onPageFinished does for pages outside the
        // site.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR

    }
}
