/*
 * Passes each call straight to Timber, spreading the vararg array with * so Timber formats the
 * message with those arguments rather than with one array argument.
 */
package app.log

import timber.log.Timber

/**
 * The app's logging calls, written over Timber.
 */
object AppLogger {
    fun debug(message: String, vararg args: Any?) = Timber.d(message, *args)

    fun info(message: String, vararg args: Any?) = Timber.i(message, *args)

    fun warn(message: String, vararg args: Any?) = Timber.w(message, *args)

    fun error(message: String, vararg args: Any?) = Timber.e(message, *args)

    fun error(t: Throwable, message: String, vararg args: Any?) = Timber.e(t, message, *args)

    /**
     * Logs only the throwable, at error level.
     */
    fun recordException(t: Throwable) = Timber.e(t)
}
