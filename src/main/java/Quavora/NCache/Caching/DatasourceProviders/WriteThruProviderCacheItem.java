/*
 * Holds a cache item value in its serialized form and deserializes it on every getValue call.
 * Deserialization uses the serialization context and flag bits supplied through the constructor or
 * the setters.
 */
package Quavora.NCache.Caching.DatasourceProviders;

import Quavora.NCache.Common.BitSet;
import Quavora.NCache.Common.Enum.UserObjectType;
import Quavora.NCache.Util.SerializationUtil;

import com.quavora.ncache.runtime.datasourceprovider.ProviderCacheItem;

class WriteThruProviderCacheItem extends ProviderCacheItem {

    private String _serializationContext;
    private BitSet _flag;

    /**
     * Value, context and flag all start null; the setters supply context and flag afterwards.
     */
    public WriteThruProviderCacheItem() {
        super(null);
    }

    public WriteThruProviderCacheItem(Object value, String serializationContext, BitSet flag) {
        super(value);
        _serializationContext = serializationContext;
        _flag = flag;
    }

    public void setFlag(BitSet flag) {
        this._flag = flag;
    }

    public void setSerializationContext(String value) {
        this._serializationContext = value;
    }

    @Override
    public <T> T getValue(Class<?> cls) {
        try {
            Object serializedValue = super.getValue(null);
            if (serializedValue == null) {
                return null;
            }
            // The requested class goes straight to the deserializer along with the stored context
            // and flag.
            return (T) SerializationUtil.safeDeserializeOutProc(serializedValue, this._serializationContext, _flag, true, UserObjectType.CacheItem, cls);
        } catch (Exception e) {
            // A value that cannot be deserialized is not the same as no value.
            throw new RuntimeException(e);
        }
    }
}
