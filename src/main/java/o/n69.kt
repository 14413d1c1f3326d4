/*
 * Declares a two-method interface that takes a WorkManager WorkName or a work spec ID.
 */
package o
import androidx.work.impl.model.WorkName

interface n69 {

    fun b(workName: WorkName)

    fun a(workSpecId: String): List<String>
}
