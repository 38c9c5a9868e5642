package cz.dorvezo.ali.sm;

/**
 * Looks a registered service up by its type.
 */
public interface ServiceResolver<T> {
    <S extends T> S get(Class<S> type);
}
