package kotlin.a

/**
 * An iterator that returns each element of the wrapped iterator together with its index.
 */
class v<out T>(iterator: Iterator<T>) : Iterator<t<T>> {
    private var a = 0
    private val b: Iterator<T> = iterator

    final override fun next() = a()

    /**
     * The index counter plays no part here, so this depends only on the wrapped iterator.
     */
    final override fun hasNext() = b.hasNext()

    fun a(): t<T> {
        // Post-increment gives the first element index 0. After Int.MAX_VALUE the counter wraps
        // negative.
        val index = a++
        // a negative index means the counter has overflowed
        if (index < 0) {
            g.b()
        }
        return t(index, b.next())
    }
}
