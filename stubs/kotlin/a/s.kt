/*
 * Stand-in for a renamed Kotlin standard-library internal (the shared empty list), not part of this
 * build.
 */
package kotlin.a

/** Holds the one empty read-only list, [a]. */
internal object s {
    @JvmField
    val a: List<Nothing> = java.util.Collections.emptyList()
}
