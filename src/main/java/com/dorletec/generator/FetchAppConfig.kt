package com.dorletec.generator

/**
 * The result comes entirely from loadConfig applied to base.
 */
private suspend fun MainActivity.fetchAppConfig(base: ApkConfig): ApkConfig = loadConfig(base)
