/*
 * Gets cloud badges for the built entries by passing them to cloudBadgesFor.
 */
package com.dorletec.generator.ui

import com.dorletec.generator.cloud.CloudRules
import com.dorletec.generator.data.AppProjectIndex

internal fun UpdateAppActivity.loadBadges(built: List<AppProjectIndex.Entry>): Map<String, CloudRules.CloudBadge> =
    cloudBadgesFor(built)
