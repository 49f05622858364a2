/*
 * Layered key/value bindings in which each layer may point to a frozen parent, and lookups and
 * printing walk from a layer up through its parents. A layer is built and then frozen once, and
 * only frozen layers can become parents, so a child's chain does not change beneath it. merge
 * flattens two chains into one parentless frozen layer.
 */
package unnamed;

import java.util.Objects;
import java.util.Set;

public class SpanExtras {
    public static final SpanKey KEY = new SpanKey();
    public final SpanExtras parent;
    public final BindingMap bindings;
    public boolean frozen;

    /**
     * A parent, when given, must already be frozen, or checkState fails.
     */
    public SpanExtras(SpanExtras parent, BindingMap bindings) {
        frozen = false;
        if (parent != null) {
            Conditions.checkState(parent.frozen);
        }
        this.parent = parent;
        this.bindings = bindings;
    }

    /**
     * If either side is EMPTY, the other side is returned unchanged. Otherwise the bindings of
     * both chains are counted, and a count of zero gives EMPTY. Else every binding of every layer
     * is copied into one map sized to that count, and a key that appears twice anywhere fails
     * checkArgument with "Duplicate bindings".
     */
    public static SpanExtras merge(SpanExtras left, SpanExtras right) {
        Objects.requireNonNull(left);
        if (left == SpanExtrasImpl.EMPTY) {
            return right;
        }
        Objects.requireNonNull(right);
        if (right == SpanExtrasImpl.EMPTY) {
            return left;
        }
        Set<SpanExtras> rootSet = CollectionUtils.setOf(2, left, right);
        if (rootSet.size() == 0) {
            return SpanExtrasImpl.EMPTY;
        }
        // When the set holds a single element, that element is returned as-is and the copy is
        // skipped.
        if (rootSet.size() == 1) {
            return rootSet.iterator().next();
        }
        int bindingCount = 0;
        for (SpanExtras root : rootSet) {
            while (true) {
                bindingCount += root.bindings.size;
                SpanExtras parent = root.parent;
                if (parent == null) {
                    break;
                }
                root = parent;
            }
        }
        if (bindingCount == 0) {
            return SpanExtrasImpl.EMPTY;
        }
        BindingMap bindings = new BindingMap<SpanKey>(bindingCount);
        for (SpanExtras root : rootSet) {
            while (true) {
                int i = 0;
                while (true) {
                    BindingMap rootBindings = root.bindings;
                    if (i >= rootBindings.size) {
                        break;
                    }
                    Conditions.checkArgument(bindings.put((SpanKey) rootBindings.keyAt(i), rootBindings.valueAt(i)) == null, "Duplicate bindings: %s", root.bindings.keyAt(i));
                    i++;
                }
                SpanExtras parent = root.parent;
                if (parent == null) {
                    break;
                }
                root = parent;
            }
        }
        return new SpanExtrasImpl(null, bindings).freeze();
    }

    /**
     * Marks this layer frozen, and a second call goes to Errors.fail. A layer with a parent but no
     * bindings of its own is replaced by its parent, so empty layers drop out of chains.
     */
    public final SpanExtras freeze() {
        if (frozen) {
            Errors.fail("Already frozen");
            return null;
        }
        this.frozen = true;
        final SpanExtras reference;
        if ((reference = this.parent) != null && this.bindings.isEmpty()) {
            return reference;
        }
        return this;
    }

    public final boolean hasBinding(SpanKey key) {
        if (this.bindings.containsKey(key)) {
            return true;
        }
        final SpanExtras reference = this.parent;
        return reference != null && reference.hasBinding(key);
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder("SpanExtras<");
        for (SpanExtras reference = this; reference != null; reference = reference.parent) {
            for (int i = 0; i < reference.bindings.size; ++i) {
                builder.append('[');
                builder.append(reference.bindings.valueAt(i));
                builder.append("], ");
            }
        }
        return builder.append('>').toString();
    }
}
