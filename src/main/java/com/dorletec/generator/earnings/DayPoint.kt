package com.dorletec.generator.earnings

import java.time.LocalDate

/** One day of the trend chart (account-wide), zero-filled for gaps. */
data class DayPoint(
    val date: LocalDate,
    val earningsMicros: Long,
)
