package app.core

import android.os.Build
import kotlinx.coroutines.CoroutineExceptionHandler
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * On API levels 26-27, passes unhandled coroutine exceptions to the thread's
 * uncaught exception pre-handler, looked up via reflection on
 * `Thread.getUncaughtExceptionPreHandler`.
 */
internal class PreHandlerExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {

    // `this` means the method has not been looked up yet; afterwards the Method or null
    @Volatile
    private var _preHandler: Any? = this

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        val sdkInt = Build.VERSION.SDK_INT
        // Outside API 26-27 the exception is ignored here.
        if (sdkInt in 26..27) {
            val method = findPreHandlerMethod()
            // If the method is missing or returns no handler, nothing is called.
            val preHandler = method?.invoke(null) as? Thread.UncaughtExceptionHandler
            preHandler?.uncaughtException(Thread.currentThread(), exception)
        }
    }

    fun findPreHandlerMethod(): Method? {
        // The `this` sentinel marks "not looked up yet". A stored null caches a failed lookup, so
        // reflection runs at most once unless first calls race. In that case each racing call
        // stores the same result.
        if (_preHandler != this) {
            return _preHandler as? Method
        }

        _preHandler = try {
            val method = Thread::class.java.getDeclaredMethod("getUncaughtExceptionPreHandler")
            // invoke(null) needs a static method, so any other result is cached as null.
            if (Modifier.isPublic(method.modifiers) && Modifier.isStatic(method.modifiers)) {
                method
            } else {
                null
            }
        } catch (e: Throwable) {
            null
        }

        return _preHandler as? Method
    }
}
