/*
 * Maps a WorkSpec to a WorkGenerationalId built from its id and generation.
 */
package app.core
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.model.WorkGenerationalId

@JvmName("toSystemInfo")
fun WorkSpec.toSystemInfo(): WorkGenerationalId {
    return WorkGenerationalId(id, generation)
}
