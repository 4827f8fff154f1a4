/*
 * Stand-in for a renamed Kotlin standard-library internal (a function of no arguments), not part of
 * this build.
 */
package kotlin.d.a

/** A function of no arguments that returns an [R]. */
interface a_2<R> {
    fun a(): R
}
