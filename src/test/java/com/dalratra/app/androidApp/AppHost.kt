package com.dalratra.app.androidApp

import android.Manifest
import android.content.Intent
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import com.segment.analytics.Analytics
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Robolectric as the app's host: it grants what Android grants at install before the app starts,
 * and after each test it ends what the app's start made once per process (Koin, Segment's singleton).
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
abstract class AppHost {
    lateinit var app: DalratraApp

    @Before
    fun installAndStart() {
        InstrumentationRegistry.getInstrumentation().uiAutomation
            .grantRuntimePermission(BuildConfig.APPLICATION_ID, Manifest.permission.INTERNET)
        app = RuntimeEnvironment.getApplication() as DalratraApp
    }

    @After
    fun stopApp() {
        stopKoin()
        endSegment()
    }

    /** Ends Segment's singleton, so that another may be made. */
    fun endSegment() {
        val segment = Analytics.with(app)
        Analytics::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        segment.shutdown()
    }

    fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    fun launch(intent: Intent = launcherIntent()): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idleMain() }

    /** Runs the main looper until [done] holds, for work that other threads hand back to it. */
    fun idleMain(done: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + 5000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < deadline)
    }
}
