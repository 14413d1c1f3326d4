/*
 * Declares a public semaphore built on BaseSemaphore and typed as SemaphoreLike.
 */
package app.core

public class PermitSemaphore(permits: Int, acquiredPermits: Int) :
    BaseSemaphore(permits, acquiredPermits), SemaphoreLike
