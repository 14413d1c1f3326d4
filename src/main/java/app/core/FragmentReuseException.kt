package app.core

import androidx.fragment.app.Fragment

/**
 * Reports an attempt to reuse a fragment that still carries [previousFragmentId].
 */
class FragmentReuseException(fragment: Fragment, val previousFragmentId: String) : IllegalFragmentStateException(fragment, "Attempting to reuse fragment $fragment with previous ID $previousFragmentId")
