/*
 * Exposes closeChat to page JavaScript, which dismisses the chat dialog on the UI thread.
 */
package com.dorletec.generator.ui

import android.app.Dialog
import android.webkit.JavascriptInterface

class LiveChatBridge(
    private val activity: HomeActivity,
    private val dialog: Dialog
) {

    @JavascriptInterface
    fun closeChat() {
        // JavaScript interface calls arrive off the main thread, so dismissing the dialog is
        // posted to the UI thread.
        activity.runOnUiThread { dialog.dismiss() }
    }
}
