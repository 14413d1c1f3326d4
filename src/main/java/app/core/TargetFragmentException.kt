/*
 * Fragment exception whose message names the fragment asked for its target.
 */
package app.core

import androidx.fragment.app.Fragment

class TargetFragmentException(fragment: Fragment):IllegalFragmentStateException(fragment,"Attempting to get target fragment from fragment $fragment")
