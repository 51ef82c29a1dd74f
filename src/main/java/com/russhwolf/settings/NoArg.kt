/*
 * Settings() wraps a private SharedPreferences file in AndroidSettings, using the context held in
 * appContext.
 */
package com.russhwolf.settings

import android.content.Context
import android.content.SharedPreferences

internal var appContext: Context? = null

/**
 * Settings backed by the app's default "<package>_preferences" file.
 */
fun Settings(): Settings {
    // Throws NullPointerException if appContext is still null, so it must be assigned before
    // Settings() is called.
    val context = appContext!!
    val delegate: SharedPreferences = context.getSharedPreferences(
        "${context.packageName}_preferences",
        Context.MODE_PRIVATE,
    )
    return AndroidSettings(delegate)
}
