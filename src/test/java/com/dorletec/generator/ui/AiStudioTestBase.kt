/*
 * Gives each studio test a started test server, wired in as both the backend and the AI providers
 * endpoint. It also resets the AiKeyStore and GenerationController singletons and installs a new
 * AiSessionStore as the shared instance. Subclasses drive the studio through send and wait for it
 * with idleStudio.
 */
package com.dorletec.generator.ui

import android.widget.EditText
import app.core.AiKeyStore
import app.core.AiSessionStore
import app.core.ApiConfig
import app.core.HostTestSupport
import app.core.HostTestSupport.waitFor
import com.dorletec.generator.R
import com.dorletec.generator.ai.gen.GenerationController
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import standin.AiStandIn

/** The AI studio tests' shared set-up: the AI stand-in as backend and providers, a fresh session store. */
abstract class AiStudioTestBase {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server; tearDown closes
     * it.
     */
    protected val server = AiStandIn().apply { start() }
    protected val app: android.app.Application get() = RuntimeEnvironment.getApplication()
    protected lateinit var store: AiSessionStore

    @Before fun setUp() {
        ApiConfig.baseUrl = server.url
        ApiConfig.aiProvidersUrl = server.url
        HostTestSupport.resetSingleton(AiKeyStore::class.java, "instance")
        HostTestSupport.resetSingleton(GenerationController::class.java, "instance")
        // The store must be installed as the shared instance before any activity is built, so the
        // studio reads and writes this store.
        store = AiSessionStore(app).also { AiSessionStore.setInstance(it) }
    }

    @After fun tearDown() {
        server.close()
        ApiConfig.baseUrl = null
        ApiConfig.aiProvidersUrl = null
    }

    protected fun send(studio: AiAppCreationActivity, text: String) {
        studio.findViewById<EditText>(R.id.ai_prompt).setText(text)
        studio.findViewById<android.view.View>(R.id.ai_send).performClick()
    }

    /**
     * The send button reads "Send" again once a run ends; waiting for that tells tests the agent's
     * rounds are over.
     */
    protected fun idleStudio(studio: AiAppCreationActivity) = waitFor("studio idle") {
        studio.findViewById<android.widget.Button>(R.id.ai_send).text == "Send"
    }
}
