/*
 * Returns the lateinit commonLogger, which throws until the app sets it.
 */
package com.dalratra.app.shared

import com.dalratra.app.shared.util.CommonLogger

fun getCommonLogger(): CommonLogger = commonLogger
