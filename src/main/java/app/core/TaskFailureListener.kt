/*
 * Records a task's failure exception into a shared reference holder for the caller.
 */
package app.core

import com.huawei.hmf.tasks.OnFailureListener
import kotlin.jvm.internal.Ref

class TaskFailureListener(@JvmField val failure: Ref.ObjectRef<Exception?>) : OnFailureListener {
    override fun onFailure(e: Exception) {
        failure.element = e
    }
}
