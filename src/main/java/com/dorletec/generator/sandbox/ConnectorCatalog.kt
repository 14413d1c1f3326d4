/*
 * Holds a fixed list of connector descriptors that callers get whole or look up by id. No state is
 * kept: each call to all() builds a new list, and findById() goes through all(), so every lookup
 * rebuilds the list before scanning it.
 */
package com.dorletec.generator.sandbox

/**
Static catalog of the available connectors: each connector's id, display
name, category, asset paths, version and enabled flag.
 */
object ConnectorCatalog {

    /**
     * Either asset path may be null. In the list below, typedContractsAssetPath is null for every
     * entry, and "maps" also has no deploy manifest.
     */
    data class Descriptor(
        val id: String,
        val displayName: String,
        val category: String,
        val typedContractsAssetPath: String?,
        val deployManifestAssetPath: String?,
        val version: String,
        val enabled: Boolean,
    )

    /**
     * Entries are returned in this order. "sheets" and "calendar" point at the same
     * google_functions manifest, so code that deploys by manifest path may see that path twice.
     */
    fun all(): List<Descriptor> = listOf(
        Descriptor("stripe", "Stripe Checkout", "payments", null, "stripe_functions/manifest.json", "1.0.0", true),
        Descriptor("razorpay", "Razorpay Payments", "payments", null, "razorpay_functions/manifest.json", "1.0.0", true),
        Descriptor("paypal", "PayPal Payments", "payments", null, "paypal_functions/manifest.json", "1.0.0", true),
        Descriptor("paystack", "Paystack Payments", "payments", null, "paystack_functions/manifest.json", "1.0.0", true),
        Descriptor("flutterwave", "Flutterwave Payments", "payments", null, "flutterwave_functions/manifest.json", "1.0.0", true),
        Descriptor("mercadopago", "Mercado Pago", "payments", null, "mercadopago_functions/manifest.json", "1.0.0", true),
        Descriptor("payfast", "PayFast Payments", "payments", null, "payfast_functions/manifest.json", "1.0.0", true),
        Descriptor("resend", "Email (Resend)", "messaging", null, "resend_functions/manifest.json", "1.0.0", true),
        Descriptor("telegram", "Telegram Owner Alerts", "messaging", null, "telegram_functions/manifest.json", "1.0.0", true),
        Descriptor("maps", "Google Maps + Places", "location", null, null, "1.0.0", true),
        Descriptor("whatsapp", "WhatsApp (Meta Cloud API)", "messaging", null, "whatsapp_functions/manifest.json", "1.0.0", true),
        Descriptor("sheets", "Google Sheets", "data", null, "google_functions/manifest.json", "1.0.0", true),
        Descriptor("calendar", "Google Calendar", "scheduling", null, "google_functions/manifest.json", "1.0.0", true),
        Descriptor("webhook", "Webhooks (Zapier / Make)", "automation", null, "webhook_functions/manifest.json", "1.0.0", true),
    )

    /**
     * Scans in list order and returns the first exact, case-sensitive id match, or null. For
     * example, "Stripe" finds nothing, while "stripe" finds the first entry.
     */
    fun findById(id: String): Descriptor? = all().firstOrNull { it.id == id }
}
