/*
 * Decodes JSON into T, printing the stack trace and returning null on any failure instead of
 * throwing.
 */
package com.dalratra.app.androidApp.util

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

inline fun <reified T> Json.decodeFromStringOrNull(string: String): T? {
    return try {
            decodeFromString<T>(string)
        } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}
