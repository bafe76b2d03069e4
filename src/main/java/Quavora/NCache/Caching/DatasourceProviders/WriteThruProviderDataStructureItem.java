/*
 * Returns write-through data-structure items to their object form when getData is called. getData
 * branches on the shape of the stored data: a counter, a list of elements, a key-value entry, or a
 * single byte array. getDataInternal chooses between the counter and the base class's data.
 */
package Quavora.NCache.Caching.DatasourceProviders;

import Quavora.NCache.Common.Caching.UserBinaryObject;
import Quavora.NCache.Common.Enum.UserObjectType;
import Quavora.NCache.Common.JSON.BinaryJsonValue;
import Quavora.NCache.Util.SerializationUtil;

import com.quavora.ncache.runtime.datasourceprovider.DistributedDataStructureType;
import com.quavora.ncache.runtime.datasourceprovider.ProviderDataStructureItem;
import com.quavora.ncache.runtime.exceptions.OperationFailedException;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Counters keep their long in the base class. Other structure types keep serialized data in the
 * base class too and deserialize it on every getData call.
 */
class WriteThruProviderDataStructureItem<TValue> extends ProviderDataStructureItem<TValue> {

    public WriteThruProviderDataStructureItem(DistributedDataStructureType value) {
        super(value);
    }

    /**
     * The type is set after the base constructor so that getDataInternal reads this item through
     * getCounter.
     */
    public WriteThruProviderDataStructureItem(long value) {
        super(value);
        super.setType(DistributedDataStructureType.Counter);
    }

    public WriteThruProviderDataStructureItem(TValue value, DistributedDataStructureType type) throws OperationFailedException {
        super(value, type);
    }

    @Override
    public TValue getData() {

        if (super.getType() == DistributedDataStructureType.Counter) {
            return (TValue) getDataInternal();
        }
        try {
            if (getDataInternal() == null) {
                return null;
            }
            // Several elements read together come back as the list of their values.
            if (getDataInternal() instanceof List) {
                List<Object> values = new ArrayList<>();
                for (Object element : (List<?>) getDataInternal()) {
                    // Each element is wrapped in a temporary item of the same structure type so it
                    // goes through the same branches; a nested list recurses again.
                    values.add(new WriteThruProviderDataStructureItem<>(element, getType()).getData());
                }
                return (TValue) values;
            }
            if (getDataInternal() instanceof Map.Entry) {
                // Only the entry's value is deserialized; the key is copied into the new entry
                // unchanged.
                Map.Entry<String, byte[]> entry = (Map.Entry) getDataInternal();
                Object deserializeValue = SerializationUtil.safeDeserializeOutProc(new BinaryJsonValue(UserBinaryObject.createUserBinaryObject(entry.getValue())), null, null, true, UserObjectType.DistributedDataType, null);

                return (TValue) new AbstractMap.SimpleEntry<String, Object>(entry.getKey(), deserializeValue);

            } else {
                // Any other stored data must be a byte array; anything else fails the cast and
                // ends in the catch below.
                return (TValue) SerializationUtil.safeDeserializeOutProc(new BinaryJsonValue(UserBinaryObject.createUserBinaryObject((byte[]) getDataInternal())), null, null, true, UserObjectType.DistributedDataType, null);
            }
        } catch (Exception e) {
            // Every failure returns null, so a caller cannot tell failed deserialization from
            // absent data.
            return null;
        }

    }

    /**
     * Non-counters call super.getData explicitly, because calling this class's getData here would
     * recurse back into itself.
     */
    private Object getDataInternal() {
        if (this.getType().equals(DistributedDataStructureType.Counter)) {
            return this.getCounter();
        }
        return super.getData();
    }

}
