package com.dorletec.generator

/**
 * Callable that opens the activity's ZIP lane picker when invoked.
 */
class ZipLanePickerRef(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.openZipLanePicker()
}
