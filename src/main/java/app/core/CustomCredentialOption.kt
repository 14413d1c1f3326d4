/*
 * Builds a credential option for a caller-chosen type string, passing its bundles, provider limits
 * and priority hint up to CredentialOption.
 */
package app.core

import android.content.ComponentName
import android.os.Bundle

/**
 * A [CredentialOption] of a custom type.
 */
open class CustomCredentialOption(
    requestData: Bundle,
    type: String,
    candidateQueryData: Bundle,
    isSystemProviderRequired: Boolean,
    isAutoSelectAllowed: Boolean = false,
    allowedProviders: Set<ComponentName> = emptySet(),
    typePriorityHint: Int = 2000
) : CredentialOption(
    type, requestData, candidateQueryData, isSystemProviderRequired, isAutoSelectAllowed,
    allowedProviders, typePriorityHint
) {
    /**
     * Runs for every constructor, since both secondary ones delegate to the primary; an empty type
     * or a hint of 100 throws IllegalArgumentException.
     */
    init {
        require(type.isNotEmpty()) { "type should not be empty" }
        // 100 is the passkey priority level
        require(typePriorityHint != 100) { "Custom types should not have passkey level priority." }
    }

    /**
     * Takes type before requestData, the reverse of the primary order, and leaves typePriorityHint
     * at its default of 2000; JvmOverloads also emits Java overloads that drop the trailing
     * defaulted parameters.
     */
    @JvmOverloads
    constructor(
        type: String,
        requestData: Bundle,
        candidateQueryData: Bundle,
        isSystemProviderRequired: Boolean,
        isAutoSelectAllowed: Boolean = false,
        allowedProviders: Set<ComponentName> = emptySet()
    ) : this(
        requestData, type, candidateQueryData, isSystemProviderRequired, isAutoSelectAllowed,
        allowedProviders
    )

    constructor(
        type: String,
        requestData: Bundle,
        candidateQueryData: Bundle,
        isSystemProviderRequired: Boolean,
        isAutoSelectAllowed: Boolean = false,
        allowedProviders: Set<ComponentName> = emptySet(),
        typePriorityHint: Int = 2000
    ) : this(
        requestData, type, candidateQueryData, isSystemProviderRequired, isAutoSelectAllowed,
        allowedProviders, typePriorityHint
    )
}
