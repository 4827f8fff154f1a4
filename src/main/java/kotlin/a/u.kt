package kotlin.a

import kotlin.d.a.a_2

/**
 * An [Iterable] whose iterator pairs each element of a freshly created iterator with its index.
 */
class u<out T>(iteratorFactory: a_2<out Iterator<T>>) : Iterable<t<T>> {
    private val a: a_2<out Iterator<T>> = iteratorFactory

    /**
     * Each call invokes the factory again, so every iteration restarts at index 0.
     */
    public override fun iterator(): Iterator<t<T>> = v(a.a())
}
