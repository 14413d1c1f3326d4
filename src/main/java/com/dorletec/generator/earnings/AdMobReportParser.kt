package com.dorletec.generator.earnings

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Parses an AdMob report response (a JSON array of chunks; row-bearing chunks carry
 * `row.dimensionValues` / `row.metricValues`) into rows.
 */
object AdMobReportParser {

    /**
     * One data row. [dims] maps dimension names (e.g. "DATE") to a (raw value, display label)
     * pair; the label falls back to the raw value.
     */
    data class Row(
        val dims: Map<String, Pair<String, String>>,
        val metrics: AdMetrics,
    )

    private val DATE: DateTimeFormatter = DateTimeFormatter.BASIC_ISO_DATE

    /**
     * A missing metric or an unparseable value reads as 0, so one bad field never drops a row.
     */
    private fun JsonObject.readLong(metric: String, field: String): Long {
        val value = getAsJsonObject(metric)?.get(field) ?: return 0L
        return try {
            value.asString.toLong()
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Null when the DATE dimension is absent or not in yyyyMMdd form.
     */
    fun date(row: Row): LocalDate? =
        row.dims["DATE"]?.first?.let { raw ->
            try {
                LocalDate.parse(raw, DATE)
            } catch (e: Exception) {
                null
            }
        }

    /** Throws IllegalStateException with the API's message when the response is an error. */
    fun parse(body: String): List<Row> {
        val root = JsonParser.parseString(body)
        val chunks = when {
            root.isJsonArray -> root.asJsonArray
            root.isJsonObject && root.asJsonObject.has("error") ->
                error(root.asJsonObject.getAsJsonObject("error").get("message")?.asString ?: "AdMob error")
            else -> JsonArray()
        }
        val out = ArrayList<Row>()
        for (chunk in chunks) {
            // Chunks with no row object carry no data and are skipped.
            val row = chunk.asJsonObject.getAsJsonObject("row") ?: continue
            val dims = LinkedHashMap<String, Pair<String, String>>()
            row.getAsJsonObject("dimensionValues")?.entrySet()?.forEach { (k, v) ->
                val o = v.asJsonObject
                // A missing value becomes an empty string, which the label also falls back to.
                val value = o.get("value")?.asString ?: ""
                val display = o.get("displayLabel")?.asString ?: value
                dims[k] = value to display
            }
            // A row without metric values still counts, with every metric zero.
            val m = row.getAsJsonObject("metricValues") ?: JsonObject()
            out += Row(
                dims = dims,
                metrics = AdMetrics(
                    earningsMicros = m.readLong("ESTIMATED_EARNINGS", "microsValue"),
                    impressions = m.readLong("IMPRESSIONS", "integerValue"),
                    clicks = m.readLong("CLICKS", "integerValue"),
                    requests = m.readLong("AD_REQUESTS", "integerValue"),
                    matchedRequests = m.readLong("MATCHED_REQUESTS", "integerValue"),
                ),
            )
        }
        return out
    }
}
