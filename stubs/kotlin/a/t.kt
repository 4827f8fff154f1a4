/*
 * Stand-in for a renamed Kotlin standard-library internal (an element paired with its index), not
 * part of this build.
 */
package kotlin.a

/** The element [value] found at position [index]. */
class t<out T>(val index: Int, val value: T)
