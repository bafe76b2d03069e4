/*
 * Writes the optional parts of a data-source provider item into a compact stream and rebuilds
 * dependencies, tags and named tags from one. The optional parts are expiration, resync, group,
 * tags, named tags, a read-through flag and a cache dependency. Every method that takes a writer
 * and a provider item first writes a boolean presence flag, and writes its payload only when that
 * flag is true. A dependency is written as an integer code from DependencyType followed by fields
 * for its type. Aggregates recurse through serializedDependencyDetails and RebuildDependency, so
 * nested entries use the same layout as the top level. The stream carries no field names, so
 * readers must consume fields in exactly the order the writers produce them.
 */
package Quavora.NCache.Caching.DatasourceProviders;

import Quavora.NCache.Caching.CacheLoader.CacheLoaderUtil;
import Quavora.NCache.Common.Util.SerializationUtility;
import Quavora.NCache.Util.DependencyType;
import Quavora.NCache.Util.Types;

import com.quavora.ncache.runtime.caching.NamedTagsDictionary;
import com.quavora.ncache.runtime.caching.Tag;
import com.quavora.ncache.runtime.caching.expiration.ExpirationType;
import com.quavora.ncache.runtime.datasourceprovider.ProviderItemBase;
import com.quavora.ncache.runtime.dependencies.AggregateCacheDependency;
import com.quavora.ncache.runtime.dependencies.CacheDependency;
import com.quavora.ncache.runtime.dependencies.CmdParamsType;
import com.quavora.ncache.runtime.dependencies.DBCacheDependency;
import com.quavora.ncache.runtime.dependencies.DBDependencyFactory;
import com.quavora.ncache.runtime.dependencies.DBDependencyType;
import com.quavora.ncache.runtime.dependencies.FileDependency;
import com.quavora.ncache.runtime.dependencies.KeyDependency;
import com.quavora.ncache.runtime.dependencies.KeyDependencyType;
import com.quavora.ncache.runtime.dependencies.OracleCacheDependency;
import com.quavora.ncache.runtime.dependencies.OracleCmdParams;
import com.quavora.ncache.runtime.dependencies.OracleCmdParamsType;
import com.quavora.ncache.runtime.dependencies.OracleCommandType;
import com.quavora.ncache.runtime.dependencies.OracleParameterDirection;
import com.quavora.ncache.runtime.dependencies.SqlCacheDependency;
import com.quavora.ncache.runtime.dependencies.SqlCmdParams;
import com.quavora.ncache.runtime.dependencies.SqlCmpOptions;
import com.quavora.ncache.runtime.dependencies.SqlCommandType;
import com.quavora.ncache.runtime.dependencies.SqlDataRowVersion;
import com.quavora.ncache.runtime.dependencies.SqlParamDirection;
import com.quavora.ncache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.serialization.standard.io.CompactReader;
import com.quavora.ncache.serialization.standard.io.CompactWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProviderUtil {

    /**
     * Payload is the expiration type code, then the expire-after span in ticks. An item whose type
     * is ExpirationType.None writes only false and no span.
     */
    public static void SerializeExpiration(CompactWriter writer, ProviderItemBase provider) throws IOException {

        if (provider.getExpiration().getExpirationType() != ExpirationType.None) {
            writer.Write(true);
            writer.Write(provider.getExpiration().getExpirationType().getValue());
            writer.Write(provider.getExpiration().getExpireAfter().getTotalTicks());
        } else {
            writer.Write(false);
        }

    }

    /**
     * Layout: true, resync-on-expiration flag, resync provider name. The resync options are only
     * read when the item asks for resync.
     */
    public static void SerializeResync(CompactWriter writer, ProviderItemBase provider) throws IOException {
        if (provider.getResyncItemOnExpiration()) {
            writer.Write(true);
            writer.Write(provider.getResyncOptions().getResyncOnExpiration());
            writer.Write(provider.getResyncOptions().getProviderName());
        } else {
            writer.Write(false);

        }

    }

    /**
     * An empty group string is written the same way as a null group, as a single false, so a
     * reader cannot tell the two apart.
     */
    public static void SerializeGroup(CompactWriter writer, ProviderItemBase provider) throws IOException {
        if (provider.getGroup() != null && !provider.getGroup().equals("")) {
            writer.Write(true);
            writer.WriteObject(provider.getGroup());
        } else {
            writer.Write(false);
        }

    }

    /**
     * A non-null but empty tag list still writes true followed by an empty list. Only the tag
     * names are written, collected by getTags.
     */
    public static void Serializetags(CompactWriter writer, ProviderItemBase provider) throws IOException {
        if (provider.getTags() != null) {
            writer.Write(true);
            SerializationUtility.serializeList(getTags(provider), writer);

        } else {
            writer.Write(false);
        }

    }

    /**
     * Copies the name of each Tag, keeping the list's order. The provider's tag list must be
     * non-null; Serializetags checks this before calling.
     */
    public static ArrayList<String> getTags(ProviderItemBase provider) {
        ArrayList tagList = new ArrayList();
        List<Tag> providedTags = provider.getTags();
        for (int i = 0; i < providedTags.size(); i++) {
            tagList.add(providedTags.get(i).getTagName());

        }
        return tagList;
    }

    /**
     * Writes two dictionaries that CacheLoaderUtil builds from the same named tags: first the
     * values, then their type codes. deserializeNamedTags reads them in this order and pairs them
     * by key.
     */
    public static void SerializeNameTags(CompactWriter writer, ProviderItemBase provider) throws IOException {
        if (provider.getNamedTags() != null) {
            writer.Write(true);
            Map nameTags = new HashMap();
            Map nameTagstypes = new HashMap();
            try {
                nameTags = CacheLoaderUtil.GetNamedTagsList("", provider.getNamedTags());
                nameTagstypes = CacheLoaderUtil.GetNamedTagsInformation("", provider.getNamedTags());
            } catch (Exception e) {
                // Any failure while building the dictionaries is rethrown as IOException, so
                // callers only handle the exception type this method declares.
                throw new IOException(e);
            }

            SerializationUtility.serializeDictionaryWithCompact(nameTags, writer);
            SerializationUtility.serializeDictionaryWithCompact(nameTagstypes, writer);

        } else {
            writer.Write(false);
        }

    }

    /**
     * When set, the flag is written twice: once as the presence marker and once as the value. The
     * value read back after a true marker is therefore true.
     */
    public static void SerializeIsJavaReadThrough(CompactWriter writer, ProviderItemBase provider) throws IOException {
        if (provider.getIsJavaReadThrough()) {
            writer.Write(true);
            writer.Write(provider.getIsJavaReadThrough());
        } else {
            writer.Write(false);
        }

    }

    public static void SerializeDependency(CompactWriter writer, ProviderItemBase provider) throws IOException {
        if (provider.getDependency() != null) {
            writer.Write(true);

            // The dependency body follows the true flag directly, with its own type code first.
            serializedDependencyDetails(provider.getDependency(), writer);

        } else {
            writer.Write(false);
        }
    }

    /**
     * Every dependency starts with the integer code from DependencyType.getDependencyTypeInfo, and
     * RebuildDependency switches on that code to pick a reader. A dependency that matches none of
     * the instanceof branches writes only the code.
     */
    public static void serializedDependencyDetails(CacheDependency dependency, CompactWriter writer) throws IOException {

        int dependencyType = DependencyType.getDependencyTypeInfo(dependency);
        writer.Write(dependencyType);
        if (dependency instanceof KeyDependency) {
            KeyDependency keydep = (KeyDependency) dependency;
            // A null key collection is still written, as a null list. The reader therefore always
            // finds a list slot before the start ticks.
            if (keydep.getCacheKeys() != null) {
                SerializationUtility.serializeList(Arrays.asList(keydep.getCacheKeys().toArray()), writer);
            } else {
                SerializationUtility.serializeList(null, writer);
            }

            // The order here is keys, start ticks, then key dependency type, which is the order
            // the KEY case in RebuildDependency reads.
            writer.Write(keydep.getStartAfterTicks());
            writer.Write(keydep.getKeyDependencyType().getValue());
        } else if (dependency instanceof FileDependency) {
            FileDependency filedep = (FileDependency) dependency;
            if (filedep.getFileNames() != null) {
                SerializationUtility.serializeList(Arrays.asList(filedep.getFileNames().toArray()), writer);
            } else {
                SerializationUtility.serializeList(null, writer);
            }
            writer.Write(filedep.getStartAfterTicks());
        } else if (dependency instanceof AggregateCacheDependency) {
            // Aggregates write a count and then each nested dependency, each with its own type
            // code.
            getDepenency(dependency, writer);
        } else if (dependency instanceof SqlCacheDependency) {
            SqlCacheDependency sqldep = (SqlCacheDependency) dependency;
            // Parameters come before connection string, command text and command type, which is
            // the order deserializeSqlDependency reads them.
            serializeSqlParams(sqldep, writer);
            writer.WriteObject(sqldep.getConnectionString());
            writer.WriteObject(sqldep.getCommandText());
            writer.Write(sqldep.getCommandType().getValue());

        } else if (dependency instanceof OracleCacheDependency) {
            OracleCacheDependency oracledep = (OracleCacheDependency) dependency;
            serializeOracleParams(oracledep, writer);
            // Oracle strings go through Write rather than WriteObject, matching the ReadString
            // calls in deserializeOracleDependency.
            writer.Write(oracledep.getConnectionString());
            writer.Write(oracledep.getCommandText());
            writer.Write(oracledep.getCommandType().getValue());
        } else if (dependency instanceof DBCacheDependency) {
            serializeDBDependency((DBCacheDependency) dependency,writer);
        }

    }

    private static void serializeDBDependency(DBCacheDependency dependency, CompactWriter writer) throws IOException {        
        // The enum is stored by its ordinal, so reordering the DBDependencyType constants changes
        // what existing streams decode to.
        writer.Write(dependency.getDBDependencyType().ordinal());
        writer.WriteObject(dependency.getConnectionString());
        writer.WriteObject(dependency.getPrimaryKey());
    }

    public static void getDepenency(CacheDependency dependency, CompactWriter writer) throws IOException {
        AggregateCacheDependency dep = (AggregateCacheDependency) dependency;
        List<CacheDependency> dependencies = dep.getDependencies();
        // The size goes first so the reader can allocate its array before reading the nested
        // entries.
        writer.Write(dependencies.size());
        for (CacheDependency internalDep : dependencies) {
            serializedDependencyDetails(internalDep, writer);
        }

    }

    /**
     * Each parameter writes its name and then sixteen fields in a fixed order.
     * deserializeSqlDependency reads the same sequence, so adding, removing or moving a field must
     * be done on both sides.
     */
    public static void serializeSqlParams(SqlCacheDependency sqldep, CompactWriter writer) throws IOException {

        Map<String, SqlCmdParams> params = sqldep.getCommandParams();
        writer.Write(params.size());

        for (Map.Entry<String, SqlCmdParams> param : params.entrySet()) {
            writer.Write(param.getKey());
            SqlCmdParams sqlParam = param.getValue();
            writer.Write(sqlParam.getCmdParamsType().getValue());
            writer.Write(sqlParam.getSqlParameterDirection().getValue());
            writer.WriteObject(sqlParam.getValue());
            writer.Write(sqlParam.getSize());
            writer.Write(sqlParam.getIsNullable());
            writer.Write(sqlParam.getLocaleId());
            writer.Write(sqlParam.getoffset());
            writer.Write(sqlParam.getPrecision());
            writer.Write(sqlParam.getScale());
            writer.Write(sqlParam.getSourceColumn());
            writer.Write(sqlParam.getSourceColumnNullMapping());
            writer.WriteObject(sqlParam.getSqlValue());
            writer.Write(sqlParam.getTypeName());
            writer.Write(sqlParam.getUdtTypeName());
            writer.Write(sqlParam.getSourceVersion().getValue());
            writer.Write(sqlParam.getCompareInfo().getValue());

        }
    }

    /**
     * Each entry is written as name, direction code, type code, then value.
     */
    public static void serializeOracleParams(OracleCacheDependency oracledep, CompactWriter writer) throws IOException {
        Map<String, OracleCmdParams> params = oracledep.getCommandParams();
        writer.Write(params.size());
        for (Map.Entry<String, OracleCmdParams> param : params.entrySet()) {
            writer.Write(param.getKey());

            OracleCmdParams oracleParam = param.getValue();
            writer.Write(oracleParam.getDirection().getValue());
            writer.Write(oracleParam.getType().getValue());
            writer.WriteObject(oracleParam.getValue());
        }
    }

    /**
     * Reads the type code written by serializedDependencyDetails and dispatches on it. An
     * unrecognised code returns null rather than throwing.
     */
    public static CacheDependency RebuildDependency(CompactReader reader) throws IOException, ClassNotFoundException, OperationFailedException {

        DependencyType typeOfDependency = DependencyType.forValue(reader.ReadInt32());

        switch (typeOfDependency) {
            case KEY_DEPENEDENCY:
                List<String> keys = (List<String>) SerializationUtility.deserializeList(reader);
                // Java evaluates arguments left to right, so the start value and key dependency
                // type are read in the same order they were written. The start value is wrapped in
                // a Date.
                return new KeyDependency(keys, new Date(reader.ReadInt64()), KeyDependencyType.forValue(reader.ReadInt32()));
            case File_DEPENEDENCY:
                List<String> filenames = (List<String>) SerializationUtility.deserializeList(reader);
                return new FileDependency(filenames, new Date(reader.ReadInt64()));
            case AGGREGATE_CACHE_DEPENEDENCY:

                return deserializeAggerateDependency(reader);
            case SQL_CACHE_DEPENEDENCY:
                return deserializeSqlDependency(reader);
            case ORACLE_CACHE_DEPENEDENCY:
                return deserializeOracleDependency(reader);
            case DB_CACHE_DEPENEDENCY:
                return deserializeDBDependency(reader);    
            default:
                return null;
        }
    }

    /**
     * Decodes the ordinal written by serializeDBDependency, so the value must lie within the
     * enum's range. A type other than OleDbCacheDependency or SqlCacheDependency leaves the result
     * null.
     */
    private static CacheDependency deserializeDBDependency(CompactReader reader) throws IOException{
        
        DBDependencyType type = DBDependencyType.values()[reader.ReadInt32()];

        String connectionString = (String) reader.ReadObject();
        String primaryKey = (String) reader.ReadObject();
        DBCacheDependency dependency = null;
        switch (type) {
            case OleDbCacheDependency:
                dependency = DBDependencyFactory.createOleDbCacheDependency(connectionString, primaryKey);
                break;
            case SqlCacheDependency:
                dependency = DBDependencyFactory.createSqlCacheDependency(connectionString, primaryKey);
                break;
        }

        return dependency;
    }
    
      public static CacheDependency deserializeSqlDependency(CompactReader reader) throws IOException, ClassNotFoundException {

        int length = reader.ReadInt32();
        Map<String, SqlCmdParams> paramMap = new HashMap<String, SqlCmdParams>();

        // A length of zero yields an empty parameter map, and the connection details are still
        // read afterwards.
        for (int i = 0; i < length; i++) {
            String key = reader.ReadString();
            SqlCmdParams param = new SqlCmdParams();
            param.setCmdParamsType(CmdParamsType.forValue(reader.ReadInt32()));
            param.setSqlParameterDirection(SqlParamDirection.forValue(reader.ReadInt32()));
            param.setValue(reader.ReadObject());
            param.setSize(reader.ReadInt32());
            param.setIsNullable(reader.ReadBoolean());
            param.setLocaleId(reader.ReadInt32());
            param.setoffset(reader.ReadInt32());
            // Precision and scale are read back as single bytes.
            param.setprecision(reader.ReadByte());
            param.setScale(reader.ReadByte());
            param.setSourceColumn(reader.ReadString());
            param.setSourceColumnNullMapping(reader.ReadBoolean());
            param.setSqlValue(reader.ReadObject());
            param.setTypeName(reader.ReadString());
            param.setUdtTypeName(reader.ReadString());
            param.setSourceVersion(SqlDataRowVersion.getSqlDataRowVersion(reader.ReadInt32()));
            param.setCompareInfo(SqlCmpOptions.getSqlCmpOptions(reader.ReadInt32()));

            paramMap.put(key, param);
        }
        // Arguments are evaluated left to right, so connection string, command text and command
        // type are read in the order serializeSqlDependency wrote them after the parameters.
        return new SqlCacheDependency((String) reader.ReadObject(), (String) reader.ReadObject(), SqlCommandType.getSqlCommandType(reader.ReadInt32()), paramMap);

    }

    public static CacheDependency deserializeOracleDependency(CompactReader reader) throws IOException, ClassNotFoundException {

        int length = reader.ReadInt32();
        Map<String, OracleCmdParams> dictionary = new HashMap<String, OracleCmdParams>();
        for (int i = 0; i < length; i++) {

            String key = reader.ReadString();
            OracleCmdParams param = new OracleCmdParams();
            param.setDirection(OracleParameterDirection.getOracleParameterDirection(reader.ReadInt32()));
            param.setType(OracleCmdParamsType.getOracleCmdParamsType(reader.ReadInt32()));
            param.setValue(reader.ReadObject());
            dictionary.put(key, param);

        }
        // As with the SQL reader, the constructor arguments consume the stream in order after the
        // parameter map.
        return new OracleCacheDependency(reader.ReadString(), reader.ReadString(), OracleCommandType.forValue(reader.ReadInt32()), dictionary);
    }

    /**
     * Reads the count, then rebuilds each nested dependency through RebuildDependency, so
     * aggregates inside aggregates are handled by recursion. A count of zero adds an empty array.
     */
    public static CacheDependency deserializeAggerateDependency(CompactReader reader) throws IOException, OperationFailedException, ClassNotFoundException {

        AggregateCacheDependency aggdep = new AggregateCacheDependency();
        int size = reader.ReadInt32();
        CacheDependency[] addDependencies = new CacheDependency[size];
        for (int i = 0; i < size; i++) {
            addDependencies[i] = RebuildDependency(reader);
        }
        aggdep.add(addDependencies);
        return aggdep;
    }

    /**
     * Reads no presence flag, so the caller must first consume the flag written by Serializetags.
     * Each stored name becomes a new Tag.
     */
    public static List<Tag> deserializeTags(CompactReader reader) throws IOException {
        
        List<Tag> tags = new ArrayList<Tag>();
        List<String> tagList = (List<String>) SerializationUtility.deserializeList(reader);
        for (int i = 0; i < tagList.size(); i++) {
            tags.add(new Tag(tagList.get(i)));

        }
        return tags;

    }

    /**
     * Reads the value dictionary and then the type dictionary, in the order SerializeNameTags
     * wrote them, and rebuilds each value from its type code.
     */
    public static NamedTagsDictionary deserializeNamedTags(CompactReader reader) throws IOException {
        Map<String, Object> nameTagList = (Map) SerializationUtility.deserializeDictionaryWithCompact(reader);
        Map<String, Object> tagsListType = (Map) SerializationUtility.deserializeDictionaryWithCompact(reader);

        NamedTagsDictionary namedTagsDic = new NamedTagsDictionary();
        for (Map.Entry<String, Object> tag : nameTagList.entrySet()) {

            String key = tag.getKey().toString();
            // Most types are parsed back from the string form of the stored value. For example, a
            // stored 42 with intType becomes Integer 42 through parseInt.
            String value = tag.getValue().toString();
            Object originalValue = tag.getValue();
            // Every key in the value dictionary is expected to have an entry in the type
            // dictionary.
            int type = (int) tagsListType.get(key);
            Types dataType = Types.forValue(type);
            // A type code with no matching case adds nothing, so that tag is left out of the
            // result.
            switch (dataType) {
                case intType:
                    namedTagsDic.add(key, Integer.parseInt(value));
                    break;
                case longType:
                    namedTagsDic.add(key, Long.parseLong(value));
                    break;
                case floatType:
                    namedTagsDic.add(key, Float.parseFloat(value));
                    break;
                case doubleType:
                    namedTagsDic.add(key, Double.parseDouble(value));
                    break;
                case stringType:
                    namedTagsDic.add(key, value);
                    break;
                case charType:
                    // An empty string has no first character; the exception is swallowed and that
                    // tag is left out.
                    try {
                        namedTagsDic.add(key, value.charAt(0));
                    } catch (Exception e) {
                    }
                    break;
                case booleanType:
                    namedTagsDic.add(key, Boolean.parseBoolean(value));
                    break;
                case decimalType:
                    namedTagsDic.add(key, new BigDecimal(value));
                    break;
                case dateType:
                    // Dates are taken from the stored object itself rather than parsed from its
                    // string form.
                    namedTagsDic.add(key, (Date) originalValue);
                    break;

            }

        }
        return namedTagsDic;
    }
}
