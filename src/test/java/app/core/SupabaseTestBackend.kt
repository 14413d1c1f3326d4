package app.core

import android.content.Context
import org.robolectric.RuntimeEnvironment
import standin.KeyCheckStandIn
import standin.SupabaseStandIn

/** A stand-in Supabase project ("shop") connected in the key store, with the key-check stand-in. */
class SupabaseTestBackend(deviceId: String) {
    val sb = SupabaseStandIn().apply { start() }
    val providers = KeyCheckStandIn().apply { start() }
    val keys: AiKeyStore
    val project: SupabaseStandIn.Project

    init {
        val ctx: Context = RuntimeEnvironment.getApplication()
        AndroidLikeHttp.install()
        ApiConfig.supabaseApiUrl = sb.url
        ApiConfig.keyCheckApiUrl = providers.url
        ApiConfig.baseUrl = sb.url
        HostTestSupport.resetSingleton(AiKeyStore::class.java, "instance")
        keys = AiKeyStore.getInstance(ctx)
        project = sb.addProject("shop")
        keys.setSupabaseEnabled(true)
        keys.setSupabaseUrl("https://${project.ref}.supabase.co")
        keys.setSupabaseAnonKey(project.anonKey)
        keys.setServiceRoleKey(project.serviceKey)
        keys.saveOauthTokens(sb.issueToken(), "", 0L)
        ctx.getSharedPreferences("web2apk_device_prefs", Context.MODE_PRIVATE).edit()
            .putString("unique_device_id", deviceId).commit()
    }

    fun close() {
        sb.close(); providers.close()
        ApiConfig.supabaseApiUrl = null; ApiConfig.keyCheckApiUrl = null; ApiConfig.baseUrl = null
    }
}
