/*
 * Outcome of a credit check: free or premium credits remaining, none, or server error.
 */
package com.dorletec.generator.data

sealed class CreditCheckResult {
    data class HasFreeCredits(val remaining: Int) : CreditCheckResult()
    data class HasPremiumCredits(val remaining: Int) : CreditCheckResult()
    object NoCredits : CreditCheckResult()
    object ServerError : CreditCheckResult()
}
