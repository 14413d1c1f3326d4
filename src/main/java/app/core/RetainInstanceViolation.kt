/*
 * Error raised when retain instance is set on a fragment; the fragment appears in the message.
 */
package app.core

import androidx.fragment.app.Fragment


class RetainInstanceViolation(fragment: Fragment) : FragmentErrorBase(fragment, "Attempting to set retain instance for fragment $fragment")
