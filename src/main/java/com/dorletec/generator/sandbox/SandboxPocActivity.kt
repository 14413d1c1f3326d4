package com.dorletec.generator.sandbox

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Developer harness for the on-device sandbox: shows the kill switch and runs the repair loop
 * against the real AI worker, logging each step.
 */
class SandboxPocActivity : Activity() {

    lateinit var chipKill: TextView
    private lateinit var logView: TextView
    val runtime: ProjectSandbox by lazy { ProjectSandbox(applicationContext) }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        chipKill = TextView(this)
        logView = TextView(this).apply { setTextIsSelectable(true) }
        fun button(label: String, action: suspend () -> Unit) = Button(this).apply {
            text = label
            setOnClickListener { scope.launch { withContext(Dispatchers.IO) { action() } } }
        }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(chipKill)
            addView(button("Kill switch") { KillSwitchStatus(applicationContext, this@SandboxPocActivity).run() })
            addView(button("LLM fix (single turn)") { LlmFixRunner(this@SandboxPocActivity, useRich = false).run() })
            addView(button("LLM fix (tool loop)") { LlmFixRunner(this@SandboxPocActivity, useRich = true).run() })
            addView(logView)
        }
        setContentView(ScrollView(this).apply { addView(column) })
        scope.launch(Dispatchers.IO) { KillChipRefresh(applicationContext, this@SandboxPocActivity).run() }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Appends a line to the on-screen log (from any thread). */
    fun log(line: String) {
        runOnUiThread { logView.append(line + "\n") }
    }

    /** Prepares the toolchain once; logs and answers false when it cannot be prepared. */
    suspend fun ensureRuntime(): Boolean {
        val r = runCatching { runtime.prepare() }.getOrElse { SandboxResult.Failure(it.message ?: it.toString(), it) }
        if (r is SandboxResult.Failure) log("[FAIL] toolchain: ${r.message}")
        return r is SandboxResult.Success
    }
}
