package com.dalratra.app.shared.util

/**
 * Thin logging abstraction.
 */
interface CommonLogger {
    /**
     * Reports a failure by passing the throwable itself rather than a message.
     */
    fun logE(throwable: Throwable)
}
