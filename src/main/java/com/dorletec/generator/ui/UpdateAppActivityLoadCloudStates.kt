/*
 * Reads the kept-in-cloud map from CloudProjects for this activity.
 */
package com.dorletec.generator.ui

import com.dorletec.generator.cloud.CloudProjects

internal fun UpdateAppActivity.loadCloudStates(): Map<String, String> {
    return CloudProjects.getKeptInCloud(this)
}
