/*
 * Abstract base for fragment state errors, passing fragment and message upward.
 */
package app.core

import androidx.fragment.app.Fragment

abstract class FragmentErrorBase(fragment: Fragment, message: String) : IllegalFragmentStateException(fragment, message)
