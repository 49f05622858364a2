/*
 * Factory whose create() returns a new Producer on each call, passing kind to FactoryBase.
 */
package unnamed;

public final class ProducerFactory extends FactoryBase {
    @Override
    public final Object create() {
        return new Producer();
    }

    public ProducerFactory(byte kind) {
        super(kind);
    }
}
