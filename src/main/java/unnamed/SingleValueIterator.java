/*
 * An iterator that yields one stored value a single time, and yields it even when that value is
 * null.
 */
package unnamed;

public final class SingleValueIterator<T> extends IteratorBase<T> {
  public final T value;
  public boolean consumed;

  public SingleValueIterator(T value) {
    super((byte) 7);
    this.value = value;
  }

  @Override
  public final boolean hasNext() {
    // Stays true until the first call to next, even when value is null.
    return !consumed;
  }

  @Override
  public final T next() {
    if (!consumed) {
      consumed = true;
      return value;
    }

    // A second call to next reaches this line and goes to IteratorErrors.throwNoSuchElement.
    IteratorErrors.throwNoSuchElement();
    return null;
  }
}
