// Working replacement for the maker's tuple types.
package cattura.utils.data_structures;

import lombok.Value;

/**
 * Holds the tuple types.
 */
public final class Tuple {

    private Tuple() {
    }

    /**
     * A pair of values.
     *
     * @param <A> The type of the first value.
     * @param <B> The type of the second value.
     */
    @Value
    public static class TwoTuple<A, B> {

        A _first;
        B _second;

        /**
         * @return The first value.
         */
        public A first() {
            return _first;
        }

        /**
         * @return The second value.
         */
        public B second() {
            return _second;
        }

        /**
         * Makes a pair.
         *
         * @param first  The first value.
         * @param second The second value.
         * @param <A>    The type of the first value.
         * @param <B>    The type of the second value.
         * @return The pair.
         */
        public static <A, B> TwoTuple<A, B> make(A first, B second) {
            return new TwoTuple<>(first, second);
        }

    }

}
