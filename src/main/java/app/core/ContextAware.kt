/*
 * Lets an implementer receive an Android Context through one callback.
 */
package app.core

import android.content.Context

interface ContextAware {
    fun attachContext(context: Context)
}
