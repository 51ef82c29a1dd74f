/*
 * Implements the shared CommonLogger by recording each throwable as a non-fatal exception in
 * Firebase Crashlytics.
 */
package com.dalratra.app.androidApp.util

import com.dalratra.app.shared.util.CommonLogger
import com.google.firebase.crashlytics.FirebaseCrashlytics

class DalratraLogger: CommonLogger {
    override fun logE(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }
}
