/*
 * Carries a DataStructureWriteOperation across compact serialization. Serialize writes a presence
 * flag before each of key, retry count, operation type and data type, then the provider item
 * wrapped in ProviderDataTypeItemWrapper or a bare null. Deserialize reads the same fields in the
 * same order into a fresh operation. The properties map is only handed to the item wrapper on
 * write and is not restored on read.
 */
package Quavora.NCache.Caching.DatasourceProviders;

import com.quavora.ncache.runtime.datasourceprovider.DataStructureOperationType;
import com.quavora.ncache.runtime.datasourceprovider.DataStructureWriteOperation;
import com.quavora.ncache.runtime.datasourceprovider.DistributedDataStructureType;
import com.quavora.ncache.serialization.core.io.InternalCompactSerializable;
import com.quavora.ncache.serialization.standard.io.CompactReader;
import com.quavora.ncache.serialization.standard.io.CompactWriter;

import java.io.IOException;
import java.util.Map;

/**
 *
 * Represents the operation that needs to be performed by any
 * WriteThru/WriteBehind provider of grouped data type
 *
 */
public class DataStructureOperationWrapper implements InternalCompactSerializable {

    /**
     * Operation to be performed on by the WriteThru/WriteBehind provider
     */
    DataStructureWriteOperation writeOperation;
    public Map<String,String>properties;
    public DataStructureOperationWrapper(DataStructureWriteOperation writeOperation)
    {
        this.writeOperation = writeOperation;
    }
    
    public DataStructureOperationWrapper(DataStructureWriteOperation writeOperation, Map<String,String> pro)
    {
        this.writeOperation = writeOperation;
        this.properties = pro;
    }
    
    public DataStructureOperationWrapper()
    {
    }
    
    public DataStructureOperationWrapper(Object value)
    {
    }
    
    @Override
    public void Deserialize(CompactReader reader) throws IOException, ClassNotFoundException 
    {
         // A fresh operation is built on each read, so fields whose flag is false keep the
         // operation's own defaults.
         writeOperation = new DataStructureWriteOperation();
                if (reader.ReadBoolean()) {
            Object key = reader.ReadObject();
            writeOperation.setKey(key.toString());

        }
        if (reader.ReadBoolean()) {
            int retryCount = reader.ReadInt32();
            writeOperation.setRetryCount(retryCount);

        }
        if (reader.ReadBoolean()) {
            // The type travels as the string written in Serialize and is turned back with valueOf,
            // which needs that string to be an enum constant name.
            String type = reader.ReadObject().toString();
            writeOperation.setOperationType(DataStructureOperationType.valueOf(type));

        }
        if (reader.ReadBoolean()) {
            // The data type travels as its getValue integer and is mapped back with forValue.
            writeOperation.setDataType(DistributedDataStructureType.forValue(reader.ReadInt32()));

        }
        // The provider item comes last, wrapped, or null when the operation has none; only the
        // wrapped instance is kept.
        ProviderDataTypeItemWrapper obj = (ProviderDataTypeItemWrapper) reader.ReadObject();
        if (obj != null) {
            writeOperation.setProviderItem(obj.getWrappedInstance());
        }
    }

    @Override
    public void Serialize(CompactWriter writer) throws IOException 
    {
        // Serialize reads writeOperation at once, so it must be set by a constructor or by
        // Deserialize first. Example: no key, retry count 3, no operation type, no data type and
        // no item writes false, true, 3, false, false, null.
        if (this.writeOperation.getKey() != null) {
            writer.Write(true);
            writer.WriteObject(this.writeOperation.getKey());
        } else {
            writer.Write(false);
        }

        Integer retry = this.writeOperation.getRetryCount();
        if (retry != null) {
            writer.Write(true);
            writer.Write(this.writeOperation.getRetryCount());
        } else {
            writer.Write(false);
        }

        if (this.writeOperation.getOperationType() != null) {
            writer.Write(true);
            DataStructureOperationType writeOperationType = this.writeOperation.getOperationType();
            writer.WriteObject(writeOperationType.toString());
        } else {
            writer.Write(false);
        }

        if (this.writeOperation.getDataType() != null) {
            writer.Write(true);
            writer.Write(this.writeOperation.getDataType().getValue());

        } else {
            writer.Write(false);
        }

        if (this.writeOperation.getProviderItem() != null) {
             // The item is handed with properties and data type to ProviderDataTypeItemWrapper,
             // which serializes it. No flag precedes it, since a null object marks its absence.
             writer.WriteObject(new ProviderDataTypeItemWrapper(this.writeOperation.getProviderItem(),properties,this.writeOperation.getDataType()));
        } else {
            writer.WriteObject(null);
        }
    }

    /**
     * Returns the operation that was set or rebuilt by Deserialize. It is null after the
     * no-argument and Object constructors until Deserialize runs.
     */
    public DataStructureWriteOperation getWrappedInstance() {
        return this.writeOperation;
    }

    
}
