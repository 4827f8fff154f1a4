/*
 * Stand-in for a renamed Kotlin standard-library internal (the facade of the collection helpers),
 * not part of this build. The empty list and the overflow error come from [i]'s helpers.
 */
package kotlin.a

/** Entry point to the collection helpers. */
internal object g {
    /** An empty read-only list. */
    fun <T> a(): List<T> = i.a()

    /** A read-only list holding only [element]. */
    fun <T> a(element: T): List<T> = java.util.Collections.singletonList(element)

    /** Reports an index overflow; always throws. */
    fun b(): Nothing = i.b()
}
