/*
 * Event carrying one user ID string, compared by value equality.
 */
package com.dalratra.app.androidApp.event

data class OnUserID(val userID: String): Event()
