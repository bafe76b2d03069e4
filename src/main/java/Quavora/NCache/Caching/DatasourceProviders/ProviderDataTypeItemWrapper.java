/*
 * Carries a ProviderDataStructureItem (a list-like structure, a map or a counter) through compact
 * serialization. Serialize writes the structure type, the priority and the same metadata blocks as
 * the item wrapper. It then writes a data block of individually serialized elements and a trailing
 * counter block. Deserialize reads the type first, builds a matching
 * WriteThruProviderDataStructureItem, and reads the blocks back in the same order. Elements come
 * back as byte arrays, or as key and byte-array pairs for maps, so they stay serialized. The
 * properties map supplies the context and format for every element serialized.
 */
package Quavora.NCache.Caching.DatasourceProviders;

import Quavora.NCache.Common.BitSet;
import Quavora.NCache.Common.Enum.SerializationFormat;
import Quavora.NCache.Common.Enum.UserObjectType;
import Quavora.NCache.Util.SerializationUtil;

import com.quavora.ncache.runtime.CacheItemPriority;
import com.quavora.ncache.runtime.caching.datasource.ResyncOptions;
import com.quavora.ncache.runtime.caching.expiration.Expiration;
import com.quavora.ncache.runtime.caching.expiration.ExpirationType;
import com.quavora.ncache.runtime.datasourceprovider.DistributedDataStructureType;
import com.quavora.ncache.runtime.datasourceprovider.ProviderDataStructureItem;
import com.quavora.ncache.runtime.exceptions.GeneralFailureException;
import com.quavora.ncache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.runtime.util.TimeSpan;
import com.quavora.ncache.serialization.JSON.JsonBinaryFormatter;
import com.quavora.ncache.serialization.core.io.InternalCompactSerializable;
import com.quavora.ncache.serialization.standard.io.CompactReader;
import com.quavora.ncache.serialization.standard.io.CompactWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tangible.RefObject;

public class ProviderDataTypeItemWrapper implements InternalCompactSerializable
{
  ProviderDataStructureItem providerDataStructureItem;
  /**
   * Type used by Serialize, set only by the three-argument constructor.
   */
  DistributedDataStructureType type;
  java.util.Map<String, String> properties;
  /**
   * Type read by Deserialize; kept as a field because deserializeValue chooses the element layout
   * from it.
   */
  DistributedDataStructureType dataType;

  public ProviderDataTypeItemWrapper(ProviderDataStructureItem providerDataStructureItem, java.util.Map<String, String> properties, DistributedDataStructureType type)
  {
    this.providerDataStructureItem = providerDataStructureItem;
    this.properties = properties;
    this.type = type;
  }

  /**
   * Leaves every field null, ready for Deserialize; type and properties are not restored by it.
   */
  public ProviderDataTypeItemWrapper()
  {
  }

  /**
   * The argument is ignored; the result matches the no-argument constructor.
   */
  public ProviderDataTypeItemWrapper(Object value)
  {

  }

  public ProviderDataStructureItem getWrappedInstance()
  {
    return providerDataStructureItem;
  }

  @Override
  public void Deserialize(CompactReader reader) throws IOException
  {
    // The type must be read before anything else, since it decides which generic item is built and
    // how elements are read later.
    dataType = DistributedDataStructureType.forValue(reader.ReadInt32());
    WriteThruProviderDataStructureItem providerDataTypeItem = new WriteThruProviderDataStructureItem<>(dataType);

    providerDataTypeItem.setItemPriority(CacheItemPriority.forValue(reader.ReadInt32()));

    deserializeExpiration(reader, providerDataTypeItem);
    deserializeResyncOptions(reader, providerDataTypeItem);
    deserializeDependency(reader, providerDataTypeItem);
    deserializeGroup(reader, providerDataTypeItem);
    deserializeTags(reader, providerDataTypeItem);
    deserializeNamedTags(reader, providerDataTypeItem);
    deserializeIsJavaReadThrough(reader, providerDataTypeItem);
    deserializeValue(reader, providerDataTypeItem);

    this.providerDataStructureItem = providerDataTypeItem;
  }

  @Override
  public void Serialize(CompactWriter writer) throws IOException
  {
    // The structure type leads the stream so the reader can build the right item before any other
    // field.
    writer.Write(type.getValue());
    writer.Write(providerDataStructureItem.getItemPriority().value());

    ProviderUtil.SerializeExpiration(writer, providerDataStructureItem);
    ProviderUtil.SerializeResync(writer, providerDataStructureItem);
    ProviderUtil.SerializeDependency(writer, providerDataStructureItem);
    ProviderUtil.SerializeGroup(writer, providerDataStructureItem);
    ProviderUtil.Serializetags(writer, providerDataStructureItem);
    ProviderUtil.SerializeNameTags(writer, providerDataStructureItem);
    ProviderUtil.SerializeIsJavaReadThrough(writer, providerDataStructureItem);

    // Counters write no data block even when getData is non-null; their value goes only in the
    // counter block at the end.
    if (providerDataStructureItem.getData() != null && (providerDataStructureItem.getType() != DistributedDataStructureType.Counter))
    {
      writer.Write(true);

      // One bitset collects the flags of every element and is written once after all are
      // serialized, ahead of the count.
      BitSet bitset = new BitSet();
      List<byte[]> serializedItems = new ArrayList<>();
      // Only a HashMap gets the keyed layout; any other data is cast to Iterable, so a
      // non-iterable value fails the cast.
      if (providerDataStructureItem.getData() instanceof HashMap)
      {
        java.util.Map<Object, byte[]> serializedEntries = new HashMap<>();
        java.util.HashMap input = (java.util.HashMap) providerDataStructureItem.getData();
        for (java.util.Map.Entry item : (Set<java.util.Map.Entry>) input.entrySet())
        {
          // Each serialized result is turned to text with toString and encoded in the JSON
          // formatter's charset before it is stored.
          byte[] bytes = serilizeObject(bitset, (item.getValue())).toString().getBytes(JsonBinaryFormatter.SERIALIZATION_CHARSET);
          serializedEntries.put(item.getKey(), bytes);
        }
        writer.Write(bitset.getData());

        // For a map {"a": x, "b": y} this writes 2, then "a", the length of x's bytes and the
        // bytes, then the same for "b".
        writer.Write(serializedEntries.size());
        for (java.util.Map.Entry<Object, byte[]> item : serializedEntries.entrySet())
        {

          writer.WriteObject(item.getKey());
          int length = (item.getValue()).length;
          writer.Write(length);
          writer.Write(item.getValue());
        }
      }
      else
      {
        // Elements are written in iteration order as a length and bytes each, with no keys; an
        // empty iterable writes a count of 0.
        Iterable<Object> elements = (Iterable<Object>) providerDataStructureItem.getData();
        Iterator iter = elements.iterator();

        while (iter.hasNext())
        {
          byte[] item = serilizeObject(bitset, iter.next()).toString().getBytes(JsonBinaryFormatter.SERIALIZATION_CHARSET);
          serializedItems.add(item);
        }
        writer.Write(bitset.getData());
        writer.Write(serializedItems.size());
        for (int i = 0; i < serializedItems.size(); i++)
        {
          int length = (serializedItems.get(i)).length;
          writer.Write(length);
          writer.Write(serializedItems.get(i));
        }
      }
    }
    else
    {
      writer.Write(false);
    }

    // A zero counter is written as just false, so on reading the counter is left unset; a counter
    // of 5 is written as true followed by 5.
    if (providerDataStructureItem.getCounter() != 0)
    {
      writer.Write(true);
      writer.Write(providerDataStructureItem.getCounter());
    }
    else
    {
      writer.Write(false);
    }
  }

  /**
   * Needs the same two properties entries as the item wrapper, with format a valid
   * SerializationFormat name. Tags output as a distributed data type; a serialization failure is
   * thrown as an IOException carrying it.
   */
  public Object serilizeObject(BitSet bitset, Object data) throws IOException
  {
    Object value = null;
    try
    {
      value = SerializationUtil.safeSerializeOutProc(data, properties.get("serialization-context"), bitset, true, SerializationFormat.valueOf(properties.get("serilization-format")), new RefObject<>(null), UserObjectType.DistributedDataType, true);
    }
    catch (GeneralFailureException e)
    {
      throw new IOException(e);
    }
    catch (OperationFailedException e)
    {
      throw new IOException(e);
    }
    return value;
  }

  /**
   * A presence boolean, then the expiration type int and a long passed to TimeSpan; when absent,
   * the expiration stays unset.
   */
  private void deserializeExpiration(CompactReader reader, WriteThruProviderDataStructureItem providerDataTypeItem) throws IOException
  {
    if (reader.ReadBoolean())
    {
      Expiration expiration = new Expiration(ExpirationType.forValue(reader.ReadInt32()), new TimeSpan(reader.ReadInt64()));
      providerDataTypeItem.setExpiration(expiration);
    }
  }

  /**
   * A presence boolean, then a boolean and a string, passed to ResyncOptions in that order.
   */
  private void deserializeResyncOptions(CompactReader reader, WriteThruProviderDataStructureItem providerDataTypeItem) throws IOException
  {
    if (reader.ReadBoolean())
    {
      ResyncOptions resyncOptions = new ResyncOptions(reader.ReadBoolean(), reader.ReadString());
      providerDataTypeItem.setResyncOptions(resyncOptions);
    }
  }

  /**
   * If the dependency cannot be rebuilt, the stream cannot be read on, so the failure is thrown
   * as an IOException.
   */
  private void deserializeDependency(CompactReader reader, WriteThruProviderDataStructureItem providerDataTypeItem) throws IOException
  {
    if (reader.ReadBoolean())
    {
      try
      {
        providerDataTypeItem.setDependency(ProviderUtil.RebuildDependency(reader));
      }
      catch (Exception e)
      {
        throw new IOException(e);
      }
    }
  }

  /**
   * If the group read or cast throws, the group stays unset and reading continues with the tags.
   */
  private void deserializeGroup(CompactReader reader, WriteThruProviderDataStructureItem providerDataTypeItem) throws IOException
  {
    if (reader.ReadBoolean())
    {
      try
      {
        providerDataTypeItem.setGroup((String) reader.ReadObject());
      }
      catch (Exception ignored)
      {
      }
    }
  }

  private void deserializeTags(CompactReader reader, WriteThruProviderDataStructureItem providerDataTypeItem) throws IOException
  {
    if (reader.ReadBoolean())
    {
      providerDataTypeItem.setTags(ProviderUtil.deserializeTags(reader));
    }
  }

  private void deserializeNamedTags(CompactReader reader, WriteThruProviderDataStructureItem providerDataTypeItem) throws IOException
  {
    if (reader.ReadBoolean())
    {
      providerDataTypeItem.setNamedTags(ProviderUtil.deserializeNamedTags(reader));
    }
  }

  /**
   * Two booleans: presence, then the read-through value.
   */
  private void deserializeIsJavaReadThrough(CompactReader reader, WriteThruProviderDataStructureItem providerDataTypeItem) throws IOException
  {
    if (reader.ReadBoolean())
    {
      providerDataTypeItem.setIsJavaReadThrough(reader.ReadBoolean());
    }
  }

  /**
   * Reads both the data block and the trailing counter block, which is why it is called last in
   * Deserialize.
   */
  private void deserializeValue(CompactReader reader, WriteThruProviderDataStructureItem providerDataTypeItem) throws IOException
  {
    if (reader.ReadBoolean())
    {
      // The flags byte only marks the elements as JSON, which getData assumes; then the count.
      reader.ReadByte();
      int count = reader.ReadInt32();
      List<Object> elements = new ArrayList<>();
      for (int i = 0; i < count; i++)
      {
        // The map layout follows Serialize's keyed form. Each key is cast to String, so a
        // non-string key written by WriteObject fails here; each entry becomes a SimpleEntry of
        // key and bytes.
        if (dataType == DistributedDataStructureType.Map)
        {
          String key = (String) reader.ReadObject();
          int length = reader.ReadInt32();
          byte[] byteArray = reader.ReadBytes(length);
          elements.add(new java.util.AbstractMap.SimpleEntry<String, byte[]>(key, byteArray));
        }
        else
        {
          elements.add(reader.ReadBytes(reader.ReadInt32()));
        }
      }
      // One element is kept as it is, more as the list of them.
      providerDataTypeItem.setData(count == 1 ? elements.get(0) : elements);
    }
    // A counter is present only when a non-zero counter was written; it is read as a long.
    if (reader.ReadBoolean())
    {
      providerDataTypeItem.setCounter(reader.ReadInt64());
    }
  }
}
