package app.core

/** `/v1/config`: whether the cloud store is on, its plans, the pack size and which plans Play sells. */
data class CloudConfig(
    val enabled: Boolean,
    val plans: Map<String, CloudPlanInfo>,
    val packBytes: Long,
    val availability: Map<String, Boolean>,
) {
    val storeEnabled: Boolean get() = enabled
}
