// Stand-in for Forge's lazy optional: a capability instance resolved on first use, or nothing.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class LazyOptional<T> {
    private static final LazyOptional<Object> EMPTY = new LazyOptional<>(() -> null);
    private final Supplier<T> supplier;
    private T value;

    private LazyOptional(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) { return new LazyOptional<>(supplier); }

    public static <T> LazyOptional<T> empty() { return EMPTY.cast(); }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() { return (LazyOptional<X>) this; }

    public Optional<T> resolve() {
        // A null result gives an empty optional here and the supplier runs again on the next call,
        // while Forge rejects a null result.
        if (value == null) value = supplier.get();
        return Optional.ofNullable(value);
    }

    public boolean isPresent() { return resolve().isPresent(); }

    public void ifPresent(Consumer<? super T> consumer) { resolve().ifPresent(consumer); }

    public <U> LazyOptional<U> map(Function<? super T, ? extends U> mapper) {
        // Runs the mapper at once, while Forge runs it only when the result is resolved.
        Optional<U> mapped = resolve().map(mapper);
        return mapped.isPresent() ? of(mapped::get) : empty();
    }

    public T orElse(T other) { return resolve().orElse(other); }

    public T orElseGet(Supplier<? extends T> other) { return resolve().orElseGet(other); }
}
