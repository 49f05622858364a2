/*
 * Combines ValueSource of T with Releasable into a single interface.
 */
package unnamed;

public interface TypedSource<T> extends ValueSource<T>, Releasable {
}
