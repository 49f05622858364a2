/*
 * Plain mutable holder of an object array, a size and a handler.
 */
package unnamed;

public final class ObjectArrayBuffer {
    public Object[] elements;
    public int size;
    public ObjectHandler handler;
}
