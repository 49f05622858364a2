/*
 * A named, typed key whose name must be an ASCII identifier, which it hands to a visitor along
 * with each item. On construction it also records a small bit set taken from its identity hash.
 */
package unnamed;

import java.util.Iterator;

public class TypedKey<T> {
    public final String name;
    public final Class<T> type;
    public final boolean isInline;
    public final boolean isMulti;
    public final long hashBits;

    public TypedKey(final String name, final Class<T> type, final boolean isInline, final boolean isMulti) {
        // An empty name fails at charAt(0) with StringIndexOutOfBoundsException before any
        // validation message.
        char first = name.charAt(0);
        if ((first < 'a' || first > 'z') && (first < 'A' || first > 'Z')) {
            ArgumentErrors.fail("identifier must start with an ASCII letter: " + name);
            throw null;
        }

        for (int index = 1; index < name.length(); ++index) {
            char ch = name.charAt(index);
            if ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9') && ch != '_') {
                ArgumentErrors.fail("identifier must contain only ASCII letters, digits or underscore: " + name);
                throw null;
            }
        }

        this.name = name;
        this.type = type;
        this.isInline = isInline;
        this.isMulti = isMulti;

        // Sets up to five bits chosen from successive 6-bit groups of the identity hash.
        int identityHash = System.identityHashCode(this);
        long bits = 0L;
        // Only the low 30 bits of the hash are read, and repeated groups collapse. For a hash of
        // 64, the groups are 0, 1, 0, 0 and 0, so bits is 0b11 with just two bits set.
        for (int round = 0; round < 5; ++round) {
            bits |= 1L << (identityHash & 63);
            identityHash >>>= 6;
        }

        this.hashBits = bits;
    }

    public void dispatchAll(final Iterator<?> items, final KeyVisitor visitor) {
        // Items are dispatched in iterator order until the iterator is empty.
        while(items.hasNext()) {
            this.dispatch(items.next(), visitor);
        }

    }

    public void dispatch(final Object item, final KeyVisitor visitor) {
        visitor.visit(item, this.name);
    }

    /**
     * Gives the runtime class name, a slash, the key name, and the type name in brackets, for
     * example unnamed.TypedKey/width[java.lang.Integer].
     */
    final public String toString() {
        return this.getClass().getName() + '/' + this.name
                + '[' + this.type.getName() + ']';
    }
}
