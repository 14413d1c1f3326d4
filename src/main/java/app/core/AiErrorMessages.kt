package app.core

import java.util.Locale

/**
 * Builds the messages shown to the user when the AI service fails.
 *
 * A short diagnostic suffix is appended with the HTTP status (if any), an `AI-` code
 * (`AI-NET` when no status is known) and the failure markers found in the raw detail.
 */
object AiErrorMessages {
  /** Substrings that mark a recognizable failure class in the raw error text. */
  private val ERROR_MARKERS = listOf(
      "request too large", "too large", "maximum context length", "reduce your message", "token limit",
      "context_length_exceeded", "tpm", "prompt is too long", "prompt exceeds", "context window",
      "max_tokens + prompt tokens exceeds", "input is too long", "rate limit", "rate_limit",
      "quota", "too many requests", "insufficient", "credit", "upstream_stream_died",
      "upstream_fetch_failed", "upstream fetch failed", "stream ended prematurely", "ended prematurely",
      "connection reset", "connection closed", "socket", "econnreset", "etimedout", "unable to resolve host",
      "unreachable", "timeout", "timed out", "gateway", "overloaded",
  )

  /** Matches a retry hint such as "try again in 2.5s". */
  private val TRY_AGAIN = Regex("try again in ([\\d.]+)s")

  fun buildDiagnostics(code: Int, raw: String, alreadySaid: String): String {
    val rawLower = raw.lowercase(Locale.US)
    val sayLower = alreadySaid.lowercase(Locale.US)
    // Markers already present in the shown text are dropped, so the suffix does not repeat them.
    val syntaxes = ERROR_MARKERS.filter { rawLower.contains(it) && !sayLower.contains(it) }
    val parts = buildList {
      if (code > 0) add("HTTP $code")
      // Any code of 0 or below gives AI-NET. A 503 body containing "timeout" gives "(HTTP 503,
      // code AI-503, timeout)".
      add("code AI-${if (code > 0) code else "NET"}")
      addAll(syntaxes.distinct())
    }
    val tryAgain = TRY_AGAIN.find(raw)
    // The retry hint is matched case-sensitively on raw and echoed verbatim, as in " Please try
    // again in 2.5s."
    return " (${parts.joinToString(", ")})${if (tryAgain == null) "" else " Please ${tryAgain.value}."}"
  }

  fun matchedMarkers(rawDetail: String?): String {
    val low = rawDetail.orEmpty().lowercase(Locale.US)
    return ERROR_MARKERS.filter { low.contains(it) }.distinct().joinToString(", ")
  }

  /** Maps an HTTP status and raw error body to a user message followed by a diagnostic suffix. */
  fun userMessageFor(code: Int, rawBody: String?): String {
    val body = rawBody.orEmpty()
    // Only a 402 whose body names insufficient_credits takes this path, and it returns with no
    // diagnostic suffix.
    if (code == 402 && body.contains("insufficient_credits")) {
      return CreditErrors.creditMessage(body)
    }
    val low = body.lowercase(Locale.US)
    // The first match wins. A 402 never reads as a rate limit, and 413 or "too large" wins over
    // context-window text.
    val base = when {
      code == 402 -> "Your Brightleaf AI credits could not cover this request."
      code == 429 || low.contains("rate limit") || low.contains("rate_limit") ||
        low.contains("too many requests") ->
          "The AI service is busy right now (rate limit). Please wait a moment and try again."
      code == 413 || low.contains("too large") ->
          "This request is too large for the AI. Try a smaller change."
      low.contains("context_length_exceeded") || low.contains("context window") ||
        low.contains("prompt is too long") || low.contains("input is too long") ->
          "This project is too big for the AI to read in one go (context window)."
      // Code 0, where no status is known, is reported like a 5xx error.
      code in 500..599 || code == 0 ->
          "The AI service is temporarily unavailable. Please try again."
      code == 401 || code == 403 ->
          "The AI service refused this request. Please try again, or contact support if it keeps happening."
      else -> "The AI service could not process this request."
    }
    return base + buildDiagnostics(code, body, base)
  }
}
