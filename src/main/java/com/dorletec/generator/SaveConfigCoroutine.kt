/*
 * Saves the given config through a single call to the activity.
 */
package com.dorletec.generator

class SaveConfigCoroutine(
    private val activity: MainActivity,
    private val config: ApkConfig
) {
    fun run() {
        activity.saveConfig(config)
    }
}
