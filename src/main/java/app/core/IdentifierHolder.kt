package app.core

/**
 * This is not a data class, so equality is identity, not id.
 */
public class IdentifierHolder(val id: WorkGenerationId)
