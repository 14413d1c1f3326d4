/*
 * Checks only work specs requiring charging, and reports them constrained while the tracked
 * Boolean state is false.
 */
package app.core

class ChargingConstraintController(tracker: ObservableState) : ConstraintController<Boolean>(tracker) {
    override fun isConstrained(state: Boolean): Boolean {
        return !state
    }

    public override val constraintId: Int = 9

    override fun hasConstraint(workSpec: WorkSpec): Boolean {
        return workSpec.constraints.requiresCharging()
    }
}
