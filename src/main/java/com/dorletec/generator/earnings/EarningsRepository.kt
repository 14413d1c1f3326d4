package com.dorletec.generator.earnings

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * AdMob refresh: fetches the account's app list and network reports with the silent account token and
 * stores the resulting snapshot. A consent error flags the grant as needing consent; any other failure
 * is stored as the AdMob error.
 *
 * The reports are requested in parallel inside one coroutine scope and awaited from the caller's coroutine.
 */
object EarningsRepository {

    const val NO_ADMOB_ACCOUNT = "no_admob_account"

    suspend fun fetchAdMob(c: Context, token: String): AdMobSnapshot = coroutineScope {
        // Report on the account the user picked (or the first one if nothing was chosen / it's gone).
        val accounts = EarningsApi.adMobAccounts(token)
        // Code 0 marks this as not an HTTP failure; explain() stores NO_ADMOB_ACCOUNT as the
        // error.
        if (accounts.isEmpty()) throw EarningsApi.ApiError(0, NO_ADMOB_ACCOUNT)
        val account = accounts.firstOrNull { it.publisherId == EarningsStore.publisherId(c) }
            ?: accounts.first()
        // An unknown or malformed zone id falls back to UTC, so "today" and the month start still
        // resolve, otherwise in the account's zone.
        val zone: ZoneId = try { ZoneId.of(account.timeZone) } catch (e: Exception) { ZoneOffset.UTC }
        val today = LocalDate.now(zone)
        val monthStart = today.withDayOfMonth(1)
        val pub = account.publisherId
        val currency = account.currency
        // The app list plus four network reports, all fetched in parallel.
        val apps = async { EarningsApi.adMobApps(token, pub) }
        val daily = async { EarningsApi.networkReport(token, pub, currency,
            AdMobSnapshotBuilder.windowStart(today), today, listOf("DATE", "APP")) }
        val byUnit = async { EarningsApi.networkReport(token, pub, currency, monthStart, today, listOf("AD_UNIT")) }
        val byFormat = async { EarningsApi.networkReport(token, pub, currency, monthStart, today, listOf("FORMAT")) }
        val byCountry = async { EarningsApi.networkReport(token, pub, currency, monthStart, today, listOf("COUNTRY")) }
        // If any report fails, coroutineScope cancels the other fetches and rethrows, so a partial
        // snapshot is never saved.
        AdMobSnapshotBuilder.build(pub, currency, account.timeZone, today, System.currentTimeMillis(),
            daily.await(), byUnit.await(), byFormat.await(), byCountry.await(), apps.await())
    }

    /** Refreshes AdMob only if it's connected, then updates the widgets. */
    suspend fun refresh(context: Context): Boolean {
        val c = context.applicationContext
        // Widgets are redrawn even when AdMob is disconnected.
        if (!EarningsStore.adMobConnected(c)) { EarningsWidgets.updateAll(c); return false }
        val ok = refreshAdMob(c)
        EarningsWidgets.updateAll(c)
        return ok
    }

    suspend fun refreshAdMob(c: Context): Boolean {
        // The NeedsConsent handler comes first, so a consent failure flags the grant instead of
        // being stored as an error.
        return try {
            val t = EarningsAuth.silentToken(c, EarningsAuth.Grant.ADMOB)
            // Cleared only after the silent token was obtained.
            EarningsStore.setNeedsConsent(c, EarningsAuth.Grant.ADMOB, false)
            EarningsStore.saveAdMob(c, fetchAdMob(c, t)); true
        } catch (_: EarningsAuth.NeedsConsent) {
            EarningsStore.setNeedsConsent(c, EarningsAuth.Grant.ADMOB, true); false
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { EarningsStore.setAdMobError(c, explain(e)); false }
    }

    /**
     * DNS, timeout and refused-connection failures are all stored as OFFLINE.
     */
    private fun explain(e: Exception): String = when (e) {
        is EarningsApi.ApiError -> e.message ?: "HTTP ${e.code}"
        is UnknownHostException, is SocketTimeoutException, is ConnectException -> OFFLINE
        else -> e.message ?: e.javaClass.simpleName
    }

    const val OFFLINE = "offline"
}
