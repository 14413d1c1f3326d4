/*
 * Contract for tracking Constraints as a ConstraintState flow and for per-WorkSpec scheduling
 * checks.
 */
package app.core

interface ConstraintController2 {
    fun track(constraints: Constraints): Flow<ConstraintState>
    fun isConstrained(workSpec: WorkSpec): Boolean
    fun canSchedule(workSpec: WorkSpec): Boolean
}
