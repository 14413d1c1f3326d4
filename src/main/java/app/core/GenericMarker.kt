/*
 * Declares a Marker subtype that carries a type parameter Q.
 */
package app.core

interface GenericMarker<Q> : Marker
