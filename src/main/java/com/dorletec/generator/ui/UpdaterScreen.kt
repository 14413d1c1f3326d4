package com.dorletec.generator.ui

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dorletec.generator.R
import com.dorletec.generator.ui.design.Components
import com.dorletec.generator.ui.design.Space
import com.dorletec.generator.ui.design.Tokens
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** The updaters' screen: a top bar with [title] over a scrolling list, which it returns. */
internal fun AppCompatActivity.updaterList(title: String): LinearLayout {
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Tokens.background(this@updaterList))
    }
    root.addView(Components.topBar(this, title) { finish() })
    val list = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(Space.lg, Space.sm, Space.lg, Space.lg)
    }
    root.addView(ScrollView(this).apply { addView(list) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    setContentView(root)
    return list
}

/** Builds the APK with [build] off the main thread and says so; a failed build shows the build failure dialog. */
internal fun AppCompatActivity.rebuildApk(build: suspend CoroutineScope.() -> File, done: () -> Unit = {}) {
    lifecycleScope.launch {
        try {
            val apk = withContext(Dispatchers.IO) { build() }
            Toast.makeText(this@rebuildApk, getString(R.string.updater_rebuilt, apk.name), Toast.LENGTH_LONG).show()
            done()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            BuildFailureDialog.show(this@rebuildApk, e)
        }
    }
}
