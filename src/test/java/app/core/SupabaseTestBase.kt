/*
 * Gives each subclass a fresh shop project on a SupabaseStandIn server, plus a KeyCheckStandIn
 * server, with AiKeyStore set up to connect to that project. connectSupabase routes ApiConfig to
 * both servers and rebuilds the key store singleton. It stores the project's URL, anon and service
 * keys and an issued OAuth token, then seeds the device id passed to the constructor.
 * closeSupabase stops both servers.
 */
package app.core

import android.content.Context
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import standin.KeyCheckStandIn
import standin.SupabaseStandIn

/** Tests on a stand-in Supabase project ("shop") connected in the key store, with the key-check stand-in. */
abstract class SupabaseTestBase(private val deviceId: String) {
    protected val ctx: Context get() = RuntimeEnvironment.getApplication()
    protected val sb = SupabaseStandIn().apply { start() }
    protected val providers = KeyCheckStandIn().apply { start() }
    protected lateinit var keys: AiKeyStore
    protected lateinit var project: SupabaseStandIn.Project

    @Before fun connectSupabase() {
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

    @After fun closeSupabase() {
        sb.close(); providers.close()
        // The URLs are cleared so that later tests do not keep pointing at the closed servers.
        ApiConfig.supabaseApiUrl = null; ApiConfig.keyCheckApiUrl = null; ApiConfig.baseUrl = null
    }
}
