// Stands in for Huawei HMS Core tasks (com.huawei.hmf:tasks), not served by Maven Central.
package com.huawei.hmf.tasks

/** Called with the exception a failed task ended with. */
fun interface OnFailureListener {
    fun onFailure(e: Exception)
}
