/*
 * Delegates config loading from a base ApkConfig to loadConfig.
 */
package com.dorletec.generator

internal suspend fun MainActivity.fetchAppConfig(base: ApkConfig): ApkConfig = loadConfig(base)
