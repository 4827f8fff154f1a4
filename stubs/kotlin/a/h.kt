/*
 * Stand-in for a renamed Kotlin standard-library internal (the JVM part of the collection helpers,
 * the base class of kotlin.a.i), not part of this build.
 */
package kotlin.a

/** Base of the collection helpers in [i]. */
internal open class h
