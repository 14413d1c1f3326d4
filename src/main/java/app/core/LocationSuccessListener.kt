/*
 * Copies the result of a successful Huawei task into a shared Ref holder, so the code that created
 * the listener can read it later.
 */
package app.core

import com.huawei.hmf.tasks.OnSuccessListener
import com.onesignal.location.internal.controller.impl.HmsLocationController
import kotlin.jvm.internal.Ref

class LocationSuccessListener(val resultRef: Ref.ObjectRef<*>, val controller: HmsLocationController) : OnSuccessListener<Any?> {

    override fun onSuccess(result: Any?) {
        // The star-projected ref can't be written to, so it is cast to ObjectRef<Any?> first; a
        // null result is stored as well.
        @Suppress("UNCHECKED_CAST")
        (resultRef as Ref.ObjectRef<Any?>).element = result
    }
}
