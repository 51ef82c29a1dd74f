/*
 * Event holding one URL string; the class itself does not validate it.
 */
package com.dalratra.app.androidApp.event

data class OpenInExternalBrowser(val url: String): Event()
