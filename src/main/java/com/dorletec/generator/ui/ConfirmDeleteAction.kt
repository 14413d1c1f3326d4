package com.dorletec.generator.ui

import app.core.AppRegistry
import app.core.SupabaseRemote
import com.dorletec.generator.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 삭제 실행: IO 에서 [Publisher.deletePackage] 를 호출하고, 성공 시 로컬 목록에서도 빼며 종료한다.
 * 실패하면 오류 메시지(없으면 네트워크 오류 문구)를 토스트로 보여준다. */
class ConfirmDeleteAction(private val activity: RemoteUpdateEditorActivity) {
    /** coroutine body */
    suspend fun run() {
        val r = withContext(Dispatchers.IO) {
            // Any exception becomes a failed result carrying its message, or the network-error
            // string when the message is null.
            runCatching { activity.publisher.deletePackage(activity.pkg) }
                .getOrElse { SupabaseRemote.Result(false, it.message ?: activity.getString(R.string.error_network)) }
        }
        if (r.ok) {
            // Local registry entry is dropped only after the server reports success; the editor
            // then closes.
            AppRegistry.remove(activity, activity.pkg)
            activity.toast(activity.getString(R.string.delete_success, r.detail))
            activity.finish()
        } else activity.toast(r.detail)
    }
}
