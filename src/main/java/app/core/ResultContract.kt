/*
 * Defines an activity-result contract: subclasses build an Intent from the input and turn a result
 * code and returned Intent into output, while the synchronous shortcut defaults to null.
 */
package app.core

import android.content.Context
import android.content.Intent

abstract class ResultContract<I, O> {

    class SynchronousResult<T>(val value: T)

    open fun getSynchronousResult(
        context: Context,
        @Suppress("UNUSED_PARAMETER") input: I
    ): SynchronousResult<O>? {
        return null
    }

    abstract fun createIntent(context: Context, input: I): Intent

    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}
