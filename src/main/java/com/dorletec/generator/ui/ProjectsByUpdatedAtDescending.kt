/*
 * Orders projects by updatedAt, largest first, because compareValues gets the two arguments in
 * swapped order.
 */
package com.dorletec.generator.ui

import com.dorletec.generator.data.SingleHtmlProject

internal class ProjectsByUpdatedAtDescending : Comparator<SingleHtmlProject> {
    override fun compare(first: SingleHtmlProject, second: SingleHtmlProject): Int {
        return compareValues(second.updatedAt, first.updatedAt)
    }
}
