/*
 * Wraps a single WorkGenerationalId in a read-only public property.
 */
package app.core
import androidx.work.impl.model.WorkGenerationalId

public class IdentifierHolder(val id: WorkGenerationalId)
