/*
 * Shows targetView only while the selected position maps to "document-start" in injectionTimes and
 * hides it for every other entry. Each position must index into injectionTimes, or the lookup
 * throws. Clearing the selection leaves visibility unchanged.
 */
package com.dorletec.generator

import android.view.View
import android.widget.AdapterView
import android.widget.TextView

class SourceTypeSelectionListener(
    private val targetView: TextView,
    private val injectionTimes: Array<String>
) : AdapterView.OnItemSelectedListener {
    override fun onNothingSelected(parent: AdapterView<*>?) {}

    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        pos: Int,
        id: Long
    ) {
        targetView.visibility =
            if (injectionTimes[pos] == "document-start") View.VISIBLE else View.GONE
    }
}
