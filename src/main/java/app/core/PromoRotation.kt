package app.core

/** Takes turns through the promos: the rotation count picks one, null when there is none. */
object PromoRotation {
    fun pick(promos: List<HouseCreative>, rotation: Int): HouseCreative? =
        if (promos.isEmpty()) null else promos[Math.floorMod(rotation, promos.size)]
}
