/*
 * Declares a marker annotation with no members, applicable only to classes.
 */
package app.core

@Target(AnnotationTarget.CLASS)
annotation class TypeMarker
