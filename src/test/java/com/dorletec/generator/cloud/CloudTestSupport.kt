package com.dorletec.generator.cloud

import android.content.Context
import app.core.CloudGate
import standin.CloudStandIn
import standin.GoogleSignInStandIn

/**
 * Shared set-up for the cloud tests: a CloudStandIn on 127.0.0.1 that CloudGate points at, and
 * a plain preference file in place of the encrypted one (Robolectric has no Android Keystore, so
 * EncryptedSharedPreferences cannot be built here).
 */
object CloudTestSupport {
    fun start(ctx: Context): CloudStandIn {
        val cloud = CloudStandIn().start()
        CloudGate.setCloudBaseUrl(ctx, cloud.url)
        CloudSession.cachedPrefs = ctx.getSharedPreferences("test_cloud_session", Context.MODE_PRIVATE)
        return cloud
    }

    fun signIn(ctx: Context, email: String = "ada@example.com", name: String = "Ada"): CloudSession.Account =
        CloudSession.signIn(ctx, GoogleSignInStandIn.idTokenFor(email, name))
}
