package app.core

/**
 * Decides whether an activity class is a user-facing screen of the app.
 */
object ActivityFilter {

  /** Class name parts of activities that are never treated as user-facing screens. */
  val excludedPatterns = listOf(
    "com.google.android.gms.ads.",
    ".ui.SplashActivity",
    ".ui.PricingActivity",
    ".ui.OrderHistoryActivity",
    ".cloud.CloudPlansActivity",
    ".ui.HousePromoActivity"
  )

  /** True if [activityClass] is in the app's package and matches none of [excludedPatterns]. */
  fun isUserActivity(activityClass: String): Boolean {
    // Classes without the com.dorletec.generator. prefix are never user screens.
    if (!activityClass.startsWith("com.dorletec.generator.")) return false
    // Matching is by substring, so a pattern found anywhere in the name excludes the class.
    return excludedPatterns.none { activityClass.contains(it) }
  }
}
