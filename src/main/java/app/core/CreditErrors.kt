package app.core

import com.google.gson.JsonParser

/** Detection and balance extraction for insufficient-credits errors. */
object CreditErrors {
    val instance: CreditErrors get() = this


    /** Reads N from a "balance=N" fragment of an error message. */
    fun parseBalance(message: String?): Int? {
        val raw = message ?: return null
        // Only digits match, so the result is never negative. Values beyond Int range give null.
        return Regex("""balance=(\d+)""").find(raw)?.groupValues?.get(1)?.toIntOrNull()
    }

    /**
     * Readable sentence for an insufficient-credits error body, ending with an
     * `[insufficient_credits]` tag that carries the balance when it is known.
     */
    fun creditMessage(body: String?): String {
        var short = -1
        var needed = -1
        var detail = ""
        try {
            val o = body?.takeIf { it.isNotEmpty() }?.let { JsonParser.parseString(it).asJsonObject }
            if (o != null) {
                // -1 marks a missing field. A non-numeric primitive throws, which keeps the fields
                // already read.
                short = o.get("balance")?.takeIf { it.isJsonPrimitive }?.asInt ?: -1
                needed = o.get("needed")?.takeIf { it.isJsonPrimitive }?.asInt ?: -1
                detail = o.get("detail")?.takeIf { it.isJsonPrimitive }?.asString ?: ""
            }
        } catch (e: Exception) {
            // Unparsable body: keep the values read so far.
        }
        val intent = BrandRewriter.instance
        // Detail that names a vendor is dropped, so the generic sentence is used instead.
        if (intent.containsVendorName(detail)) detail = ""

        // A zero balance still goes into the tag, so parseBalance can read it back.
        val tail = if (short >= 0) "[insufficient_credits balance=$short]"
                   else "[insufficient_credits]"

        return when {
            short > 0 && needed > 0 ->
                "This step needs about $needed credits but your balance is $short. " +
                        "Top up to continue, or try a smaller change. $tail"
            short > 0 ->
                "Your balance ($short credits) is too low for this step. Top up to continue. $tail"
            // Detail is shown only when no balance was given. A zero balance falls through to the
            // generic text.
            detail.isNotBlank() && short < 0 ->
                "Foldwise credits: $detail. Top up to continue. $tail"
            else -> "You're out of Foldwise credits. Top up to continue. $tail"
        }
    }
}
