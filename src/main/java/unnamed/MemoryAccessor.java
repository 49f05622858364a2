/*
 * Declares operations on a message object's field located by a long offset.
 */
package unnamed;

public interface MemoryAccessor {
  void mergeAt(long offset, Object target, Object source);

  void sealAt(Object message, long offset);

  com.google.crypto.tink.shaded.protobuf.p.c listAt(Object message, long offset);
}
