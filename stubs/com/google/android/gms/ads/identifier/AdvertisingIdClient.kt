// Stand-in for Play services' AdvertisingIdClient: on a device the id lives in Google Play services,
// which this machine lacks. It makes one id and keeps it.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    private val advertisingId = UUID.randomUUID().toString()

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context) = Info(advertisingId)

    class Info(val id: String?)
}
