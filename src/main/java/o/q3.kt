/*
 * Singleton implementing t35 that renders itself as Active in toString.
 */
package o

object q3 : t35 {
    override fun toString(): String = "Active"
}
