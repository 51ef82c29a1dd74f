/*
 * Event holding a parameterless lambda; equality follows the lambda object's equals.
 */
package com.dalratra.app.androidApp.event

data class InvokeOnMainThread(val invocation: () -> Unit): Event()
