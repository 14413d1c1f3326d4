package app.core
import androidx.work.impl.model.Dependency

/**
 * A graph of dependencies between resources identified by string ids.
 */
internal interface DependencyGraph {

  /**
   * Lists the dependencies of [id].
   *
   * @param id the ID of the resource of which dependencies are to be listed
   */
  fun listDependencies(id: String): List<String>

  /**
   * Reports whether [id] has any dependencies.
   */
  fun hasDependency(id: String): Boolean

  /**
   * Reports whether [id] is required by another resource.
   */
  fun isRequired(id: String): Boolean

  /**
   * Adds a [dependency] to the graph.
   */
  fun addDependency(dependency: Dependency)
}
