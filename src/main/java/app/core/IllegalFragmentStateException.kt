package app.core

import androidx.fragment.app.Fragment

/** Base of the fragment misuse reports: names the [fragment] the misuse was found on. */
open class IllegalFragmentStateException(val fragment: Fragment, message: String?) : RuntimeException(message)
