package unnamed;

/**
 * A supplier of instances of {@code T}.
 *
 * @param <T> The type of instances supplied.
 */
public interface ValueSupplier<T> {

  /**
   * Supplies an instance of {@code T}.
   *
   * @return an instance of {@code T}
   */
  T get();
}
