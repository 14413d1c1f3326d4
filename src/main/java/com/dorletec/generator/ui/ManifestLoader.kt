package com.dorletec.generator.ui

import org.json.JSONObject

/** 현재 패키지의 매니페스트를 다시 가져온다. */
class ManifestLoader(private val activity: RemoteUpdateEditorActivity) {
    /**
     * Synchronous: the calling thread waits until fetchManifest for activity.pkg returns.
     */
    operator fun invoke(): JSONObject? = activity.publisher.fetchManifest(activity.pkg)
}
