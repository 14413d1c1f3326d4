/*
 * Holds one BundledEvent, exposed read-only through the credential property.
 */
package app.core

class CredentialHolder(
    val credential: BundledEvent,
)
