package com.dalratra.app.androidApp

import android.os.Bundle
import androidx.lifecycle.ViewModel

/**
 * Keeps the WebView's state while the activity is recreated.
 */
class MainViewModel : ViewModel() {
    private var webViewState: Bundle? = null

    fun setWebViewState(state: Bundle) {
        webViewState = state
    }

    fun removeWebViewState(): Bundle? = webViewState.also { webViewState = null }
}
