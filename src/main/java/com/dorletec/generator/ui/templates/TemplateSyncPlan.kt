package com.dorletec.generator.ui.templates

/**
 * One sync step's action for one template, resolved from the manifest entry and the two hashes.
 */
object TemplateSyncPlan {

    sealed class Action {
        object UseBundled : Action()
        object Keep : Action()
        object Install : Action()
    }

    /**
     * The installed copy is checked first, so a matching download is kept even when the bundled
     * copy also matches. Example: manifest "h", bundled "h", remote "x" gives UseBundled.
     */
    fun action(entry: TemplateManifest.Entry, bundledHash: String?, remoteHash: String?): Action = when {
        // The installed copy already matches the manifest.
        remoteHash == entry.hash -> Action.Keep
        // The bundled copy matches the manifest: keep when nothing is installed, else use the bundled one.
        bundledHash == entry.hash -> if (remoteHash == null) Action.Keep else Action.UseBundled
        // Neither copy matches the manifest.
        else -> Action.Install
    }
}
