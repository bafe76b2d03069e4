/*
 * Carries a ProviderCacheItem through compact serialization. Serialize writes the priority, then
 * the optional metadata blocks through ProviderUtil, then the query info, the value's class name
 * and the value bytes. Deserialize reads the same fields in the same order into a new
 * WriteThruProviderCacheItem. The value crosses the stream already serialized: it is turned into
 * bytes with flags taken from the properties map, and it comes back as those bytes plus a flags
 * byte rather than as an object. The three-argument constructor computes the query info and class
 * name ahead of time.
 */
package Quavora.NCache.Caching.DatasourceProviders;

import Quavora.NCache.Common.BitSet;
import Quavora.NCache.Common.Enum.SerializationFormat;
import Quavora.NCache.Common.Enum.UserObjectType;
import Quavora.NCache.Common.Util.SerializationUtility;

import com.quavora.ncache.runtime.CacheItemPriority;
import com.quavora.ncache.runtime.caching.datasource.ResyncOptions;
import com.quavora.ncache.runtime.caching.expiration.Expiration;
import com.quavora.ncache.runtime.caching.expiration.ExpirationType;
import com.quavora.ncache.runtime.datasourceprovider.ProviderCacheItem;
import com.quavora.ncache.runtime.exceptions.GeneralFailureException;
import com.quavora.ncache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.runtime.util.TimeSpan;
import com.quavora.ncache.serialization.core.io.InternalCompactSerializable;
import com.quavora.ncache.serialization.standard.io.CompactReader;
import com.quavora.ncache.serialization.standard.io.CompactWriter;
import com.quavora.ncache.serialization.util.SerializationUtil;
import com.quavora.ncache.serialization.util.TypeInfoMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import tangible.RefObject;

public class ProviderCacheItemWrapper implements InternalCompactSerializable {

    /**
     * Class name of the item's value, taken when the three-argument constructor is given a
     * non-null value and written next to the value bytes; otherwise it stays null and null is
     * written.
     */
    private String originalObjectType;

    ProviderCacheItem _providerCacheItem;
    /**
     * Read only by serilizeObject, so it must hold both lookup keys before Serialize runs on an
     * item with a value; Deserialize leaves it untouched.
     */
    java.util.Map<String, String> properties;
    /**
     * Stays null unless the three-argument constructor saw a value; Serialize writes it either
     * way, and Deserialize replaces it with whatever map the stream carries.
     */
    HashMap queryInfo = null;

    /**
     * Leaves every field null; Deserialize fills the item, query info and class name, but not
     * properties.
     */
    public ProviderCacheItemWrapper() {
    }

    /**
     * The argument is ignored, so the result is the same as the no-argument constructor.
     */
    public ProviderCacheItemWrapper(Object value) {
    }

    public ProviderCacheItemWrapper(ProviderCacheItem providerCacheItem, java.util.Map<String, String> properties) {
        this._providerCacheItem = providerCacheItem;
        this.properties = properties;
    }

    /**
     * Any failure while extracting query info or reading the value is rethrown unchecked, wrapped
     * in a RuntimeException.
     */
    public ProviderCacheItemWrapper(ProviderCacheItem providerCacheItem, java.util.Map<String, String> props, TypeInfoMap typeInfoMap) {
        this(providerCacheItem, props);
        try {
            if (providerCacheItem != null && providerCacheItem.getValue(Object.class) != null) {
                this.queryInfo = SerializationUtil.getQueryInfo(providerCacheItem.getValue(Object.class), typeInfoMap);
                originalObjectType = providerCacheItem.getValue(Object.class).getClass().getName();

            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public ProviderCacheItem getWrappedInstance() {
        return _providerCacheItem;
    }

    @Override
    public void Deserialize(CompactReader reader) throws IOException {
        WriteThruProviderCacheItem providerCacheItem = new WriteThruProviderCacheItem();
        providerCacheItem.setItemPriority(CacheItemPriority.forValue(reader.ReadInt32()));

        deserializeExpiration(reader, providerCacheItem);
        deserializeResyncOptions(reader, providerCacheItem);
        deserializeDependency(reader, providerCacheItem);
        deserializeGroup(reader, providerCacheItem);
        deserializeTags(reader, providerCacheItem);
        deserializeNamedTags(reader, providerCacheItem);
        deserializeIsJavaReadThrough(reader, providerCacheItem);
        queryInfo = (HashMap) SerializationUtility.deserializeDictionaryWithCompact(reader);
        originalObjectType = (String) reader.ReadObject();
        deserializeValue(reader, providerCacheItem);

        _providerCacheItem = providerCacheItem;
    }

    @Override
    public void Serialize(CompactWriter writer) throws IOException {
        // Assumes the wrapped item is set; the priority goes first as its int value, which
        // Deserialize maps back with forValue.
        writer.Write(_providerCacheItem.getItemPriority().value());
        ProviderUtil.SerializeExpiration(writer, _providerCacheItem);
        ProviderUtil.SerializeResync(writer, _providerCacheItem);
        ProviderUtil.SerializeDependency(writer, _providerCacheItem);
        ProviderUtil.SerializeGroup(writer, _providerCacheItem);
        ProviderUtil.Serializetags(writer, _providerCacheItem);
        ProviderUtil.SerializeNameTags(writer, _providerCacheItem);
        ProviderUtil.SerializeIsJavaReadThrough(writer, _providerCacheItem);

        SerializationUtility.serializeDictionaryWithCompact(this.queryInfo, writer);
        writer.WriteObject(originalObjectType);
        // Value layout: a presence boolean, a flags byte, a length and the bytes. A 10-byte
        // payload is written as true, flags, 10 and then the 10 bytes, which deserializeValue
        // reads back in that order.
        if (_providerCacheItem.getValue(null) != null) {
            writer.Write(true);
            // The bitset is handed to serilizeObject and written only after that call returns, so
            // the flags recorded during serialization travel with the bytes.
            BitSet bitSet = new BitSet();
            byte[] serilizedObj = (byte[]) serilizeObject(bitSet);

            writer.Write(bitSet.getData());
            int length = (serilizedObj).length;
            writer.Write(length);
            writer.Write(serilizedObj);

        } else {
            writer.Write(false);
        }

    }

    /**
     * Both "serialization-context" and "serilization-format" must be present in properties. The
     * format must be a SerializationFormat constant name, or valueOf throws. A
     * GeneralFailureException or OperationFailedException is thrown as an IOException carrying it.
     */
    public Object serilizeObject(BitSet bitset) throws IOException {
        Object value = null;
        try {
            value = Quavora.NCache.Util.SerializationUtil.safeSerializeOutProc(_providerCacheItem.getValue(null), properties.get("serialization-context"), bitset, true, SerializationFormat.valueOf(properties.get("serilization-format")), new RefObject<>(null), UserObjectType.CacheItem, false);
        } catch (GeneralFailureException | OperationFailedException e) {
            throw new IOException(e);
        }
        return value;
    }

    /**
     * Layout: a presence boolean, then the expiration type as an int and a long passed to
     * TimeSpan. When the boolean is false, the item's expiration stays unset.
     */
    private void deserializeExpiration(CompactReader reader, WriteThruProviderCacheItem providerCacheItem) throws IOException {
        if (reader.ReadBoolean()) {
            Expiration expiration = new Expiration(ExpirationType.forValue(reader.ReadInt32()), new TimeSpan(reader.ReadInt64()));
            providerCacheItem.setExpiration(expiration);
        }
    }

    /**
     * A presence boolean, then a boolean and a string, passed to ResyncOptions in that order.
     */
    private void deserializeResyncOptions(CompactReader reader, WriteThruProviderCacheItem providerCacheItem) throws IOException {
        if (reader.ReadBoolean()) {
            ResyncOptions resyncOptions = new ResyncOptions(reader.ReadBoolean(), reader.ReadString());
            providerCacheItem.setResyncOptions(resyncOptions);
        }
    }

    /**
     * If the dependency cannot be rebuilt, the stream cannot be read on, so the failure is thrown
     * as an IOException.
     */
    private void deserializeDependency(CompactReader reader, WriteThruProviderCacheItem providerCacheItem) throws IOException {
        if (reader.ReadBoolean()) {
            try {
                providerCacheItem.setDependency(ProviderUtil.RebuildDependency(reader));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * If the group read or cast throws, the group is left unset and reading goes on with the tags
     * block.
     */
    private void deserializeGroup(CompactReader reader, WriteThruProviderCacheItem providerCacheItem) throws IOException {
        if (reader.ReadBoolean()) {
            try {
                providerCacheItem.setGroup((String) reader.ReadObject());
            } catch (Exception ignored) {
            }
        }
    }

    private void deserializeTags(CompactReader reader, WriteThruProviderCacheItem providerCacheItem) throws IOException {
        if (reader.ReadBoolean()) {
            providerCacheItem.setTags(ProviderUtil.deserializeTags(reader));
        }
    }

    private void deserializeNamedTags(CompactReader reader, WriteThruProviderCacheItem providerCacheItem) throws IOException {
        if (reader.ReadBoolean()) {
            providerCacheItem.setNamedTags(ProviderUtil.deserializeNamedTags(reader));
        }
    }

    /**
     * Two booleans: presence, then the read-through value itself; when absent, the item keeps its
     * default.
     */
    private void deserializeIsJavaReadThrough(CompactReader reader, WriteThruProviderCacheItem providerCacheItem) throws IOException {
        if (reader.ReadBoolean()) {
            providerCacheItem.setIsJavaReadThrough(reader.ReadBoolean());
        }
    }

    /**
     * The flags byte becomes the item's flag, and a length-prefixed byte array becomes its value,
     * so the value remains in serialized form.
     */
    private void deserializeValue(CompactReader reader, WriteThruProviderCacheItem providerCacheItem) throws IOException {
        if (reader.ReadBoolean()) {
            providerCacheItem.setFlag(BitSet.Create(reader.ReadByte()));
            providerCacheItem.setValue(reader.ReadBytes(reader.ReadInt32()));
        }
    }
}
