package kotlin.a

internal open class i : h() {

    companion object {
        /**
         * Returns an empty read-only list.
         */
        @JvmStatic
        public fun <T> a(): List<T> = s.a as List<T>

        /**
         * Returns an empty list for size 0, a single-element list for size 1, otherwise the list itself.
         */
        @JvmStatic
        fun <T> a(list: List<T>): List<T> = when (list.size) {
            // Sizes 0 and 1 get their own lists, so the input is returned only for two or more
            // elements.
            0 -> g.a()
            1 -> g.a(list[0])
            else -> list
        }

        /**
         * Called when an index overflow is detected in functions that operate with indices.
         */
        @JvmStatic
        fun b(): Nothing {
            // Always throws. The Nothing return type lets callers use it where a value is
            // expected.
            throw ArithmeticException("Index overflow has happened.") }
    }
}
