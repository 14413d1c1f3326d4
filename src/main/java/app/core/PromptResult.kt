package app.core

/** How the ad sheet ended. */
sealed class PromptResult

/** The user chose to watch and an ad is ready to show ([adUnitId] names the placement). */
data class PromptOpenLink(val adUnitId: String) : PromptResult()

/** The user cancelled (the sheet's "Not now", or the wait for the ad). */
object PromptSkipped : PromptResult()

/** The sheet was closed without an answer. */
object PromptDismissed : PromptResult()

/** No ad could be offered: [reason] (no_fill, consent_blocked) with a [detail] for the log. */
data class PromptFailed(val reason: String, val detail: String) : PromptResult()

/** The answer to the "no ad available" choice dialog. */
enum class ConsentChoice { WATCH, REMOVE_ADS, DISMISS }

/** How a consent gate ended: an ad was watched, the unlock came free without an ad, or stopped. */
enum class GateOutcome { EARNED, FREE_NO_AD, STOPPED }
