/*
 * Defers one static call on a payload. run() picks the call by kind: 0 and 1 each map to their own
 * method, and every other kind falls through to a third. Each branch casts payload to that
 * method's type.
 */
package unnamed;

public final class DispatchRunnable implements Runnable {
    public final byte kind;
    public final Object payload;

    public DispatchRunnable(Object payload, byte kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch(this.kind) {
            case 0:
                com.applovin.impl.sdk.b.a((com.applovin.impl.sdk.b)this.payload);
                break;
            case 1:
                com.applovin.impl.k6.g((com.applovin.impl.k6)this.payload);
                break;
            default:
                com.applovin.impl.q4.j((com.applovin.impl.q4)this.payload);
        }

    }
}
