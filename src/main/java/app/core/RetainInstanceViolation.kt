package app.core

import androidx.fragment.app.Fragment
import app.core.rv6

/**
 * The message embeds the fragment's toString output.
 */
class RetainInstanceViolation(fragment: Fragment) : rv6(fragment, "Attempting to set retain instance for fragment $fragment")
