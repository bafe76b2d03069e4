/*
 * Carries a WriteOperation through compact serialization. Serialize writes four optional fields in
 * a fixed order (key, retry count, operation type, then cache item), each after a boolean presence
 * flag. Deserialize reads them back in the same order into a fresh WriteOperation. The properties
 * and type map given to the three-argument constructor are used only when serializing, to build
 * the ProviderCacheItemWrapper for the cache item.
 */
package Quavora.NCache.Caching.DatasourceProviders;

import com.quavora.ncache.runtime.datasourceprovider.ProviderCacheItem;
import com.quavora.ncache.runtime.datasourceprovider.WriteOperation;
import com.quavora.ncache.runtime.datasourceprovider.WriteOperationType;
import com.quavora.ncache.serialization.core.io.InternalCompactSerializable;
import com.quavora.ncache.serialization.standard.io.CompactReader;
import com.quavora.ncache.serialization.standard.io.CompactWriter;
import com.quavora.ncache.serialization.util.TypeInfoMap;

import java.io.IOException;
import java.util.Map;

public class WriteOperationWrapper implements InternalCompactSerializable{
    
    /**
     * Replaced on every Deserialize call; getDeserialize returns it.
     */
    public WriteOperation writeOperation;
    Map<String, String> properties;
    TypeInfoMap typeInfoMap;
    public WriteOperationWrapper(WriteOperation writeOperation)
    {
        this.writeOperation = writeOperation;
    }
    public WriteOperationWrapper(WriteOperation writeOperation,Map<String, String> prop,TypeInfoMap typeInfoMap)
    {
        this.writeOperation = writeOperation;
        this.properties = prop;
        this.typeInfoMap = typeInfoMap;
    }
        public WriteOperationWrapper()
    {
    }
    
     /**
      * The argument is ignored and every field stays null until Deserialize fills writeOperation.
      */
     public WriteOperationWrapper(Object v)
    {
    }
     @Override
    public void Deserialize(CompactReader reader) throws IOException, ClassNotFoundException
    {
        // A new operation is created on each call, discarding whatever the wrapper held before.
        writeOperation = new WriteOperation();
        boolean issetKey = reader.ReadBoolean();
        if(issetKey)
        {
            Object key = reader.ReadObject();
            // The key is read as an object and stored by its string form.
            writeOperation.setKey(key.toString());
        }
        boolean issetRetryCount = reader.ReadBoolean();
        if(issetRetryCount)
        {
            int retryCount = reader.ReadInt32();
            writeOperation.setRetryCount(retryCount);
            
        }
         boolean isSetOperationType = reader.ReadBoolean();
        if(isSetOperationType)
        {
            String type = reader.ReadObject().toString();
            // The type travels as the enum constant's name, so valueOf needs a WriteOperationType
            // constant with exactly that name or it throws.
            writeOperation.setOperationType(WriteOperationType.valueOf(type));
        }
        
        // Serialize writes a presence flag before the cache item
        boolean isSetProviderCacheItem = reader.ReadBoolean();
        if(isSetProviderCacheItem)
        {
            ProviderCacheItemWrapper obj = (ProviderCacheItemWrapper)reader.ReadObject();
            // Only the wrapped ProviderCacheItem is kept; the wrapper itself is dropped.
            writeOperation.setProviderCacheItem(obj.getWrappedInstance());
        }

    }

    @Override
    public void Serialize(CompactWriter writer) throws IOException
    {
        
         if(writeOperation.getKey()!=null)
        {
          writer.Write(true);
          writer.WriteObject(writeOperation.getKey());            
        }
        else
        {    
            writer.Write(false);
        }
        
        Integer count = writeOperation.getRetryCount();
        if(count!=null)
        {
          writer.Write(true);
          writer.Write(writeOperation.getRetryCount());            
        }
        else
        {    
            writer.Write(false);
        }

        if(writeOperation.getOperationType()!=null)
        {
          writer.Write(true);
          WriteOperationType writeOperationType = writeOperation.getOperationType();
          // The name written here is the text Deserialize passes to valueOf.
          writer.WriteObject(writeOperationType.toString());            
        }
        else
        {    
            writer.Write(false);
        }
        
        if(writeOperation.getProviderCacheItem()!=null)
        {
          writer.Write(true);
          ProviderCacheItem item = writeOperation.getProviderCacheItem();
          // properties and typeInfoMap are passed through as they are, and are null when the
          // one-argument constructor was used.
          ProviderCacheItemWrapper itemWrapper = new ProviderCacheItemWrapper(item,properties,typeInfoMap);
          writer.WriteObject(itemWrapper);            
        }
        else
        {    
            writer.Write(false);
        }
    }

    public  WriteOperation getDeserialize() {
        return writeOperation;
    }
    
    
    
}
