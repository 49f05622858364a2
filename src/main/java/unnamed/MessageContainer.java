/*
 * Message type with four repeated fields: two primitive lists and two lists of message entries,
 * each starting as a shared empty constant. Appending first swaps an immutable list for a mutable
 * copy and then adds all elements. Clearing points the field back at the shared empty constant, so
 * the next append copies again. One default instance is built and registered in the static block,
 * and dynamicMethod hands the message runtime its schema, fresh instances, builders, the default
 * instance and a parser.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class MessageContainer extends LiteMessage implements LiteMessageAccessor {
    /**
     * Shared prototype, registered with LiteMessage under this class in the static block;
     * newBuilder and dynamicMethod both return or build from it.
     */
    private static final MessageContainer defaultInstance;
    // Field names are looked up by the message schema
    private PrimitiveList zzb = PrimitiveArrayList.EMPTY;
    private PrimitiveList zzd = PrimitiveArrayList.EMPTY;
    private ProtoList zze = ProtoArrayList.EMPTY;
    private ProtoList zzf = ProtoArrayList.EMPTY;

    static {
        MessageContainer messageContainer = new MessageContainer();
        defaultInstance = messageContainer;
        LiteMessage.registerDefault(MessageContainer.class, messageContainer);
    }

    public MessageContainer() {
    }

    public static MessageContainerBuilder newBuilder() {
        return (MessageContainerBuilder) defaultInstance.createBuilder();
    }

    public static MessageContainer getDefaultInstance() {
        return defaultInstance;
    }

    /**
     * Returns the field itself rather than a copy, so the list reflects later appends only until a
     * copy-on-append or a clear replaces the field.
     */
    public final List getCountList() {
        return this.zzd;
    }

    public final int getCountListSize() {
        return ((PrimitiveArrayList) this.zzd).size();
    }

    public final List getItemList() {
        return this.zzf;
    }

    public final int getItemListSize() {
        return this.zzf.size();
    }

    public final ProtoList getNameList() {
        return this.zze;
    }

    public final int getNameListSize() {
        return this.zze.size();
    }

    public final List getTypeList() {
        return this.zzb;
    }

    public final int getTypeListSize() {
        return ((PrimitiveArrayList) this.zzb).size();
    }

    public final void addAllTypes(Iterable iterable) {
        PrimitiveList list = this.zzb;
        // An immutable list, such as the shared EMPTY, is replaced by a mutable one whose capacity
        // is twice its length: a 3-element list gets capacity 6, and the empty one gets capacity
        // 0.
        if (!((BaseProtoList) list).mutable) {
            int length = ((PrimitiveArrayList) list).length;
            this.zzb = ((PrimitiveArrayList) list).withCapacity(length + length);
        }
        MessageHelpers.addAll(iterable, this.zzb);
    }

    /**
     * After this, the next addAllTypes sees the immutable constant again and makes a fresh copy.
     */
    public final void clearTypes() {
        this.zzb = PrimitiveArrayList.EMPTY;
    }

    public final void addAllCounts(List list) {
        PrimitiveList counts = this.zzd;
        if (!((BaseProtoList) counts).mutable) {
            int length = ((PrimitiveArrayList) counts).length;
            this.zzd = ((PrimitiveArrayList) counts).withCapacity(length + length);
        }
        MessageHelpers.addAll(list, this.zzd);
    }

    public final void clearCounts() {
        this.zzd = PrimitiveArrayList.EMPTY;
    }

    public final void addAllNames(ArrayList arrayList) {
        ProtoList names = this.zze;
        // Message lists are made mutable through ListCopies.mutableCopy rather than by doubling
        // capacity.
        if (!names.isMutable()) {
            this.zze = ListCopies.mutableCopy(names);
        }
        MessageHelpers.addAll(arrayList, this.zze);
    }

    public final void clearNames() {
        this.zze = ProtoArrayList.EMPTY;
    }

    public final void addAllItems(Iterable iterable) {
        ProtoList items = this.zzf;
        if (!items.isMutable()) {
            this.zzf = ListCopies.mutableCopy(items);
        }
        MessageHelpers.addAll(iterable, this.zzf);
    }

    public final void clearItems() {
        this.zzf = ProtoArrayList.EMPTY;
    }

    @Override
    public final Object dynamicMethod(int i) {
        // The operation code is shifted down by one before dispatch: code 3 yields the schema, 4 a
        // new empty message, 5 a builder, 6 the default instance and 7 the parser, while 2 or any
        // other code yields null.
        switch (i - 1) {
            case 1:
                return null;
            case 2:
                return new MessageSchemaInfo(defaultInstance, "", new Object[]{"", "", "", NameEntry.class, "", ItemEntry.class});
            case 3:
                return new MessageContainer();
            case 4:
                return new MessageContainerBuilder(defaultInstance);
            case 5:
                return defaultInstance;
            case 6:
                return LiteMessage.parserFor(MessageContainer.class);
            default:
                return null;
        }
    }
}
