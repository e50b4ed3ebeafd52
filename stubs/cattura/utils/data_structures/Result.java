// Working replacement for the maker's result type (a value, or the failure that replaced it).
package cattura.utils.data_structures;

import java.util.concurrent.Callable;
import java.util.function.Function;

/**
 * The outcome of an operation: its value, or the exception it failed with.
 *
 * @param <T> The type of the value.
 */
public final class Result<T> {

    private final T _value;
    private final Exception _failure;

    private Result(T value, Exception failure) {
        _value = value;
        _failure = failure;
    }

    /**
     * Runs the operation and keeps its value, or the exception it throws.
     *
     * @param operation The operation to run.
     * @param <T>       The type of the value.
     * @return The result.
     */
    public static <T> Result<T> of(Callable<T> operation) {
        try {
            return new Result<>(operation.call(), null);
        } catch (Exception exception) {
            return new Result<>(null, exception);
        }
    }

    /**
     * Applies the function to the value; a failure is carried over unchanged.
     *
     * @param function The function to apply.
     * @param <R>      The type of the new value.
     * @return The new result.
     */
    public <R> Result<R> map(Function<? super T, ? extends R> function) {
        return _failure != null ? new Result<>(null, _failure) : of(() -> function.apply(_value));
    }

    /**
     * @return The value; a failure is rethrown, wrapped when it is checked.
     */
    public T getOrRethrow() {
        if (_failure == null) {
            return _value;
        }
        throw _failure instanceof RuntimeException ? (RuntimeException) _failure : new RuntimeException(_failure);
    }

    /**
     * @param other The value to use on failure, may be null.
     * @return The value, or {@code other} on failure.
     */
    public T or(T other) {
        return _failure == null ? _value : other;
    }

}
