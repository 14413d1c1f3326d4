package app.core

import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Raised when the `<fragment>` tag is used to add a [Fragment] to a container.
 */
class FragmentTagException(
   fragment: Fragment,
   container: ViewGroup?
) : IllegalFragmentStateException(
   fragment,
   "Attempting to use <fragment> tag to add fragment $fragment to container $container"
) {
   /**
    * The parent [android.view.ViewGroup] container of the
    * [Fragment].
    */
   public val container: ViewGroup? = container
}
