package app.map.data

import android.util.Log

/**
 * The app's logger. A message is a lambda and is built only when it is logged; the tag is the
 * simple class name of the object that logs.
 */
object LazyLogger {
    @JvmStatic fun log(tag: Any, msg: () -> String) { Log.d(tagOf(tag), msg()) }
    @JvmStatic fun debug(tag: Any, msg: () -> String) { Log.d(tagOf(tag), msg()) }
    @JvmStatic fun info(tag: Any, msg: () -> String) { Log.i(tagOf(tag), msg()) }
    @JvmStatic fun warn(tag: Any, msg: () -> String) { Log.w(tagOf(tag), msg()) }
    @JvmStatic fun error(tag: Any, msg: () -> String) { Log.e(tagOf(tag), msg()) }
    @JvmStatic fun logInfo(tag: Any, msg: () -> String) = info(tag, msg)
    @JvmStatic fun logWarning(tag: Any, msg: () -> String) = warn(tag, msg)
    @JvmStatic fun logUpgrade(tag: Any, msg: () -> String) = info(tag, msg)

    private fun tagOf(tag: Any): String = (if (tag is Class<*>) tag else tag.javaClass).simpleName.ifEmpty { "amma" }
}

fun Any.log(msg: () -> String) = LazyLogger.log(this, msg)
fun Any.logDebug(msg: () -> String) = LazyLogger.debug(this, msg)
fun Any.logInfo(msg: () -> String) = LazyLogger.info(this, msg)
fun Any.logWarn(msg: () -> String) = LazyLogger.warn(this, msg)
fun Any.logWarning(msg: () -> String) = LazyLogger.warn(this, msg)
fun Any.logError(msg: () -> String) = LazyLogger.error(this, msg)
