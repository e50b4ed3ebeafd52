// Working replacement for the maker's time value objects.
package cattura.utils.time;

import java.util.concurrent.TimeUnit;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Holds the time value objects.
 */
public final class Time {

    private Time() {
    }

    /**
     * Value objects.
     */
    public static final class VO {

        private VO() {
        }

        /**
         * A point in time, held in nanoseconds.
         */
        @EqualsAndHashCode
        @ToString
        public static final class Timestamp {

            private final long _nanos;

            /**
             * @param value The time.
             * @param unit  Its unit.
             */
            public Timestamp(long value, TimeUnit unit) {
                _nanos = unit.toNanos(value);
            }

            /**
             * @return The time in whole seconds.
             */
            public long toSeconds() {
                return TimeUnit.NANOSECONDS.toSeconds(_nanos);
            }

            /**
             * @return The time in whole milliseconds.
             */
            public long toMillis() {
                return TimeUnit.NANOSECONDS.toMillis(_nanos);
            }

            /**
             * @return The time in nanoseconds.
             */
            public long toNanos() {
                return _nanos;
            }

        }

    }

}
