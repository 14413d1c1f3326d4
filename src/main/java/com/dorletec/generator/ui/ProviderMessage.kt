package com.dorletec.generator.ui

/** Posts [msg] to the panel, brand-scrubbed unless a non-auto, unconfigured provider is active. */
suspend fun providerMessage(panel: app.core.ChatPanel, isAuto: Boolean, activeProvider: app.core.AiProvider, msg: String) {
    // Raw text shows only for a non-auto, unconfigured provider; otherwise it is rewritten.
    panel.addMessage(if (!isAuto && !activeProvider.isConfigured()) msg
                     else app.core.BrandRewriter.instance.rewriteVendorNames(msg))
}
