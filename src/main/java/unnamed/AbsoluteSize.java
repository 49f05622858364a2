/*
 * Fixed corner size: getSize ignores the rectangle and returns the stored value, and both equality
 * and hashing use only that float.
 */
package unnamed;

import android.graphics.RectF;

import java.util.Arrays;

public final class AbsoluteSize implements CornerSize {
    public final float size;

    public AbsoluteSize(float size) {
        this.size = size;
    }

    @Override
    public final float getSize(RectF rectF) {
        return this.size;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AbsoluteSize)) {
            return false;
        }
        return this.size == ((AbsoluteSize) obj).size;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{Float.valueOf(this.size)});
    }

    @Override
    public final String toString() {
        return this.size + "";
    }
}
