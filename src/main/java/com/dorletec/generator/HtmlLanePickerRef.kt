/*
 * Callable that opens the activity's HTML lane picker when invoked.
 */
package com.dorletec.generator

class HtmlLanePickerRef(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.openHtmlLanePicker()
}
