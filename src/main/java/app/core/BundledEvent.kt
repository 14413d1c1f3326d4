/*
 * Base for events carrying a type string and a Bundle payload.
 */
package app.core

import android.os.Bundle

abstract class BundledEvent(val type: String, val data: Bundle) {
    companion object
}
