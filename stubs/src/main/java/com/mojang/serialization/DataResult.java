// Stand-in for the host's com.mojang.serialization.DataResult: a codec result, or an error with an optional partial result.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Results here carry no Lifecycle, unlike DataFixerUpper's DataResult, which keeps one with each
 * result.
 */
public final class DataResult<R> {
    private final R result;
    private final R partial;
    private final Supplier<String> error;

    private DataResult(R result, R partial, Supplier<String> error) {
        this.result = result;
        this.partial = partial;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, null, message);
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(null, partial, message);
    }

    public boolean isSuccess() { return error == null; }

    public boolean isError() { return error != null; }

    public Optional<R> result() { return isSuccess() ? Optional.ofNullable(result) : Optional.empty(); }

    /** The partial result of an error, if any. */
    public Optional<R> partialResult() { return Optional.ofNullable(isSuccess() ? result : partial); }

    public Optional<String> errorMessage() { return isError() ? Optional.of(error.get()) : Optional.empty(); }

    /** On error, hands the message to {@code onError} and gives the partial result if there is one. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (isSuccess()) return Optional.ofNullable(result);
        onError.accept(error.get());
        return Optional.ofNullable(partial);
    }

    public R getOrThrow() {
        if (isError()) throw new IllegalStateException(error.get());
        return result;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        if (isSuccess()) return success(f.apply(result));
        return new DataResult<>(null, partial == null ? null : f.apply(partial), error);
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> f) {
        if (isSuccess()) return f.apply(result);
        if (partial == null) return new DataResult<>(null, null, error);
        DataResult<T> next = f.apply(partial);
        Supplier<String> first = error;
        Supplier<String> msg = next.isError() ? () -> first.get() + "; " + next.error.get() : first;
        return new DataResult<>(null, next.partialResult().orElse(null), msg);
    }

    @Override
    public String toString() {
        return isSuccess() ? "DataResult.Success[" + result + "]" : "DataResult.Error[" + error.get() + "]";
    }
}
