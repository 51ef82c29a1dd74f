@file:JvmName("SharedRemoteConfigKt")

package com.dalratra.app.shared.firebase

/**
 * Boolean key; if absent from the XML defaults, it reads as false.
 */
const val KEY_CUSTOMER_IO_ENABLED = "send_customer_io_push_data"
