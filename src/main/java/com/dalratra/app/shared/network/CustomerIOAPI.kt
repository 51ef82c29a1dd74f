/*
 * Posts push notification events, either opened or delivered, as JSON to the platform's tracking
 * endpoint. Each instance builds one Ktor client that resolves relative paths against
 * platform.customerIOTrackingUrl and serialises TrackPushRequest bodies. Failures are logged
 * rather than rethrown, so callers do not receive network errors.
 */
package com.dalratra.app.shared.network

import com.dalratra.app.shared.Platform
import com.dalratra.app.shared.commonLogger
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.encodedPath
import io.ktor.http.takeFrom
import io.ktor.serialization.kotlinx.json.json
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

class CustomerIOAPI(private val platform: Platform) {

    private val httpClient = HttpClient {
        defaultRequest {
            url.takeFrom(
                URLBuilder().takeFrom(Url(platform.customerIOTrackingUrl)).apply {
                    // Joins the default request's path onto the tracking URL's own path before
                    // that becomes the base for every request.
                    encodedPath += url.encodedPath
                }
            )
            contentType(ContentType.Application.Json)
        }
        install(ContentNegotiation) {
            json(
                Json {
                    isLenient = false
                    // Fields left at their default values are left out of the body.
                    encodeDefaults = false
                }
            )
        }
        install(Logging) {
            // Logs whole requests and responses, including headers and bodies.
            level = LogLevel.ALL
        }
    }

    suspend fun trackPushMetrics(deliveryId: String, deviceId: String, eventType: EventType) {
        // Seconds since the epoch, taken before the request is sent.
        val timestamp = Clock.System.now().epochSeconds
        @Suppress("SwallowedException")
        runCatching {
            // A relative path, resolved against the base set in defaultRequest.
            httpClient.post("api/v1/push/events") {
                setBody(TrackPushRequest(deliveryId, deviceId, eventType.eventName, timestamp))
            }
        }.onFailure { throwable -> commonLogger.logE(throwable) }
    }
}
