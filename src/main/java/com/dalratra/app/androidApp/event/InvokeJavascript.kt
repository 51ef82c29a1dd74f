/*
 * Event carrying a single command string; data class equality compares it.
 */
package com.dalratra.app.androidApp.event

data class InvokeJavascript(val command: String): Event()
