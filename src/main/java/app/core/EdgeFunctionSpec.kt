/*
 * Holds a name, source text and verifyJwt flag, which defaults to true.
 */
package app.core

data class EdgeFunctionSpec(
  val name: String,
  val source: String,
  val verifyJwt: Boolean = true
)
