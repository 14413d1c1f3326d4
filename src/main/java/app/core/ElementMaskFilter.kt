/*
 * Extends BaseElementFilter with one integer bitmask, fixed when constructed.
 */
package app.core

class ElementMaskFilter(val forbiddenElementsBitmask: Int) : BaseElementFilter()
