package app.core

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

class AiChatClient {
	companion object {
		class CreditsRefundResult(
			val enabled: Boolean,
			val refunded: Int,
			val creditsRemaining: Int?
		)

		suspend fun CoroutineScope.requestEmptyRefund(userId: String, requestIds: List<String>): CreditsRefundResult? {
			/**
			 * Blank user ids or an empty id list return null without opening a connection.
			 */
			if (userId.isBlank() || requestIds.isEmpty()) return null

			var connection: HttpURLConnection? = null
			return try {
				val url = URL(baseUrl() + "/ai/credits/empty-refund")
				connection = (url.openConnection() as HttpURLConnection).apply {
					requestMethod = "POST"
					doOutput = true
					connectTimeout = 10_000
					readTimeout = 15_000
					setRequestProperty("Content-Type", "application/json")
				}

				// At most four request ids are sent.
				val payload = mu3().apply {
					q("userId", userId)
					n("requestIds", du3().apply { requestIds.take(4).forEach { n(it) } })
				}
				connection.outputStream.use { os ->
					os.write(payload.toString().toByteArray(Charsets.UTF_8))
				}

				if (connection.responseCode != 200) return null

				val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
				val obj = pu3.c(body).f()
				// A missing field, or one failing m(), falls back: enabled to false, refunded to
				// 0, creditsRemaining to null.
				val enabled = obj.s("enabled")?.takeIf { it.m() }?.a() ?: false
				val refunded = obj.s("refunded")?.takeIf { it.m() }?.d() ?: 0
				val remaining = obj.s("creditsRemaining")?.takeIf { it.m() }?.d()
				CreditsRefundResult(enabled = enabled, refunded = refunded, creditsRemaining = remaining)
			} catch (e: Exception) {
				e.message?.let { }
				null
			} finally {
				// Runs on the early returns too, so the connection is always released.
				connection?.disconnect()
			}
		}

		suspend fun CoroutineScope.fetchProviders(): List<AiProvider> {
			var connection: HttpURLConnection? = null
			return try {
				val url = URL(baseUrl() + "/ai/providers")
				connection = (url.openConnection() as HttpURLConnection).apply {
					requestMethod = "GET"
					connectTimeout = 10_000
					readTimeout = 10_000
				}
				// A non-200 status, a missing "providers" list or any exception yields every
				// AiProvider value.
				if (connection.responseCode != 200) return AiProvider.values().toList()

				val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
				val json = pu3.c(body).f().t("providers") ?: return AiProvider.values().toList()
				// Unknown provider names are skipped.
				json.mapNotNull { element ->
					try {
						// Locale.US keeps uppercasing independent of the device locale, so names
						// still match enum constants under locales like Turkish.
						AiProvider.valueOf(element.i().uppercase(Locale.US))
					} catch (_: Exception) {
						null
					}
				}
			} catch (_: Exception) {
				AiProvider.values().toList()
			} finally {
				connection?.disconnect()
			}
		}
	}

	// Entries whose name ends with ":free" come first.
	class FreeSuffixFirstComparator: Comparator<ProviderInfo> {
		/**
		 * Arguments are swapped because false sorts before true, so names ending ":free" sort
		 * first.
		 */
		override fun compare(a: ProviderInfo, b: ProviderInfo) = compareValues(b.name().endsWith(":free"), a.name().endsWith(":free"))
	}

	class ScoreAscComparator: Comparator<ProviderInfo> {
		override fun compare(a: ProviderInfo, b: ProviderInfo) = compareValues(a.score(), b.score())
	}

	class ScoreAscTieComparator: Comparator<ProviderInfo> {
		override fun compare(a: ProviderInfo, b: ProviderInfo) = compareValues(a.score(), b.score())
	}

	class NameDescComparator: Comparator<ProviderInfo> {
		/**
		 * Swapped arguments give descending name order.
		 */
		override fun compare(a: ProviderInfo, b: ProviderInfo) = compareValues(b.name(), a.name())
	}

	class NameDescTieComparator: Comparator<ProviderInfo> {
		override fun compare(a: ProviderInfo, b: ProviderInfo) = compareValues(b.name(), a.name())
	}

	class ChainedComparator(private val primary: Comparator<ProviderInfo>): Comparator<ProviderInfo> {
		override fun compare(a: ProviderInfo, b: ProviderInfo): Int {
			val primaryResult = primary.compare(a, b)
			// Ties on the primary order fall back to ascending score.
			return if (primaryResult != 0) primaryResult else compareValues(a.score(), b.score())
		}
	}

	class RequestHeaderSetter(private val connection: HttpURLConnection): Function2<String, String, Unit> {
		override fun invoke(p1: String, p2: String) {
			connection.setRequestProperty(p1, p2)
		}
	}
}
