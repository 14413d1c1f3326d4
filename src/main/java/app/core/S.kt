/*
 * Holds Android string resource ids as plain Int values, not text, for category and capability
 * labels; callers turn an id into a label through a Context or Resources, so the label follows the
 * device locale.
 */
package app.core

/** Template gallery labels: category and capability names, read by id. */
object S {
    val catGames = R.string.catGames
    val catMedia = R.string.catMedia
    val catTools = R.string.catTools
    val catProductivity = R.string.catProductivity
    val catSpatial = R.string.catSpatial
    val catStorefront = R.string.catStorefront
    val catMonetization = R.string.catMonetization
    val catDevice = R.string.catDevice
    val catWebFrameworks = R.string.catWebFrameworks
    /**
     * The capability ids start here, after the nine category ids.
     */
    val capCamera = R.string.capCamera
    val capMicrophone = R.string.capMicrophone
    val capLocation = R.string.capLocation
    val capStorage = R.string.capStorage
    val capNotifications = R.string.capNotifications
    val capVibration = R.string.capVibration
    val capBluetooth = R.string.capBluetooth
    val capContacts = R.string.capContacts
    val capCalendar = R.string.capCalendar
}
