/*
 * Contract that pairs two ByteString values with a reset operation.
 */
package app.core
import okio.ByteString

interface StreamController {
    val primary: ByteString
    
    val secondary: ByteString
    
    fun reset()
    
    companion object Defaults
}
