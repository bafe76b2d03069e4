/*
 * Round-trips the datasource-provider wrappers through the compact serializer and checks what
 * comes back. The helper write serializes each value in turn with one CompactWriter into a byte
 * array, and reader turns those bytes back into a CompactReader. send wraps a WriteOperation with
 * the format properties and TYPES, writes it, reads it back and unwraps it with getDeserialize.
 * The tests cover a fully populated item in both formats, query info, absent or skipped sections,
 * named tag value types, every dependency kind, data-structure operations, a serialization
 * failure, the raw OperationResult layout and a sync dependency.
 */
package Quavora.NCache.Caching.DatasourceProviders;

import Quavora.NCache.Caching.CacheSynchronization.CacheSyncDependency;

import com.quavora.ncache.runtime.CacheItemPriority;
import com.quavora.ncache.runtime.caching.NamedTagsDictionary;
import com.quavora.ncache.runtime.caching.Tag;
import com.quavora.ncache.runtime.caching.datasource.ResyncOptions;
import com.quavora.ncache.runtime.caching.expiration.Expiration;
import com.quavora.ncache.runtime.caching.expiration.ExpirationType;
import com.quavora.ncache.runtime.datasourceprovider.DataStructureOperationType;
import com.quavora.ncache.runtime.datasourceprovider.DataStructureWriteOperation;
import com.quavora.ncache.runtime.datasourceprovider.DistributedDataStructureType;
import com.quavora.ncache.runtime.datasourceprovider.OperationResult;
import com.quavora.ncache.runtime.datasourceprovider.ProviderCacheItem;
import com.quavora.ncache.runtime.datasourceprovider.ProviderDataStructureItem;
import com.quavora.ncache.runtime.datasourceprovider.WriteOperation;
import com.quavora.ncache.runtime.datasourceprovider.WriteOperationType;
import com.quavora.ncache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.runtime.dependencies.*;
import com.quavora.ncache.runtime.util.TimeSpan;
import com.quavora.ncache.serialization.standard.io.CompactReader;
import com.quavora.ncache.serialization.standard.io.CompactWriter;
import com.quavora.ncache.serialization.util.TypeInfoMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

public class WireFormTest {

    /**
     * Record payload; its generated equals lets a round-tripped copy be compared by name and age.
     */
    record Person(String name, int age) implements Serializable {
    }

    /**
     * Names Person's class with the single attribute "name"; the query-info test expects that
     * attribute to be extracted for Person values and no query info for values of other classes.
     */
    static final TypeInfoMap TYPES = new TypeInfoMap(Map.of(Person.class.getName(), List.of("name")));

    /**
     * Map.of gives the fixed pair of properties passed to every wrapper; only the format value
     * varies, and the tests pass "Binary" or "Json".
     */
    static Map<String, String> props(String format) {
        return Map.of("serialization-context", "cache", "serilization-format", format);
    }

    /**
     * All values share one writer and stream, so they must be read back in the same order, as the
     * OperationResult test does with three wrappers. An exception from WriteObject propagates to
     * the caller, which the failure test relies on.
     */
    static byte[] write(Object... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CompactWriter writer = new CompactWriter(new DataOutputStream(bytes));
        for (Object value : values) {
            writer.WriteObject(value);
        }
        return bytes.toByteArray();
    }

    static CompactReader reader(byte[] bytes) {
        return new CompactReader(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    /**
     * Full round trip for one operation; the cast assumes the first object in the stream is the
     * WriteOperationWrapper that was written.
     */
    static WriteOperation send(WriteOperation op, String format) throws Exception {
        return ((WriteOperationWrapper) reader(write(new WriteOperationWrapper(op, props(format), TYPES))).ReadObject()).getDeserialize();
    }

    /**
     * Key "k", Add and retry count 0 are fixed because only the item's fields are checked; Binary
     * is always used.
     */
    static ProviderCacheItem sendItem(ProviderCacheItem item) throws Exception {
        return send(new WriteOperation("k", item, WriteOperationType.Add, 0), "Binary").getProviderCacheItem();
    }

    @Test
    public void writeOperationComesBackWhole() throws Exception {
        // The same assertions run for both formats, so every field must survive Binary and Json
        // alike.
        for (String format : List.of("Binary", "Json")) {
            ProviderCacheItem item = new ProviderCacheItem(new Person("ann", 7));
            item.setItemPriority(CacheItemPriority.High);
            item.setExpiration(new Expiration(ExpirationType.Sliding, new TimeSpan(1234)));
            item.setResyncOptions(new ResyncOptions(true, "loader"));
            // Start time of 5000 ms; the assertion on getStartAfterTicks expects exactly 5000
            // back, so the Date's millisecond value is what travels.
            item.setDependency(new KeyDependency(List.of("a"), new Date(5000), KeyDependencyType.RemoveOnly));
            item.setGroup("g");
            item.setTags(List.of(new Tag("t1"), new Tag("t2")));
            NamedTagsDictionary named = new NamedTagsDictionary();
            named.add("n", 3);
            item.setNamedTags(named);
            item.setIsJavaReadThrough(true);

            WriteOperation op = send(new WriteOperation("key", item, WriteOperationType.Update, 2), format);
            assertEquals("key", op.getKey());
            assertEquals(2, op.getRetryCount());
            assertEquals(WriteOperationType.Update, op.getOperationType());
            ProviderCacheItem back = op.getProviderCacheItem();
            // The item does not come back as a plain ProviderCacheItem but as the
            // WriteThruProviderCacheItem subtype.
            assertTrue(back instanceof WriteThruProviderCacheItem);
            assertEquals(new Person("ann", 7), back.getValue(Person.class));
            assertEquals(CacheItemPriority.High, back.getItemPriority());
            assertEquals(ExpirationType.Sliding, back.getExpiration().getExpirationType());
            assertEquals(new TimeSpan(1234), back.getExpiration().getExpireAfter());
            assertTrue(back.getResyncOptions().getResyncOnExpiration());
            assertEquals("loader", back.getResyncOptions().getProviderName());
            KeyDependency dep = (KeyDependency) back.getDependency();
            assertEquals(List.of("a"), dep.getCacheKeys());
            assertEquals(5000, dep.getStartAfterTicks());
            assertEquals(KeyDependencyType.RemoveOnly, dep.getKeyDependencyType());
            assertEquals("g", back.getGroup());
            // Checking the second tag also shows that tag order is kept.
            assertEquals("t2", back.getTags().get(1).getTagName());
            assertEquals(Map.of("n", 3), back.getNamedTags().getMap());
            assertTrue(back.getIsJavaReadThrough());
        }
    }

    @Test
    public void queryInfoIsWrittenOnlyForANamedClass() throws Exception {
        // Person is named in TYPES, so its "name" attribute "bo" is expected in queryInfo; the
        // String value below gets null.
        ProviderCacheItemWrapper named = (ProviderCacheItemWrapper) reader(write(
                new ProviderCacheItemWrapper(new ProviderCacheItem(new Person("bo", 1)), props("Binary"), TYPES))).ReadObject();
        assertEquals(Map.of("name", "bo"), named.queryInfo);
        ProviderCacheItemWrapper other = (ProviderCacheItemWrapper) reader(write(
                new ProviderCacheItemWrapper(new ProviderCacheItem("text"), props("Binary"), TYPES))).ReadObject();
        assertNull(other.queryInfo);
        // getValue(null) returns the stored value without a target class.
        assertEquals("text", other.getWrappedInstance().getValue(null));
    }

    @Test
    public void absentSectionsStayUnset() throws Exception {
        // A default WriteOperation has no key, type or item, and each of these must read back as
        // null rather than as a default.
        WriteOperation bare = send(new WriteOperation(), "Binary");
        assertNull(bare.getKey());
        assertNull(bare.getOperationType());
        assertNull(bare.getProviderCacheItem());

        // An empty group and resync options whose flag is false are expected to read back null,
        // exactly like the untouched item in the loop below.
        ProviderCacheItem blank = new ProviderCacheItem(null);
        blank.setGroup("");
        blank.setResyncOptions(new ResyncOptions(false, "p"));
        for (ProviderCacheItem item : List.of(new ProviderCacheItem(null), blank)) {
            ProviderCacheItem back = sendItem(item);
            // Expiration is the one section that never reads back null; when absent it comes back
            // as an Expiration of type None.
            assertEquals(ExpirationType.None, back.getExpiration().getExpirationType());
            assertNull(back.getResyncOptions());
            assertNull(back.getDependency());
            assertNull(back.getGroup());
            assertNull(back.getTags());
            assertNull(back.getNamedTags());
            assertFalse(back.getIsJavaReadThrough());
            assertNull(back.getValue(null));
        }
    }

    /**
     * A bare CacheDependency is not one of the rebuilt kinds; the test expects it to be dropped
     * while the group and value written after it are still read correctly, so the stream stays
     * aligned.
     */
    @Test
    public void unknownDependencyIsDroppedAndTheRestStillRead() throws Exception {
        ProviderCacheItem item = new ProviderCacheItem("v");
        item.setDependency(new CacheDependency());
        item.setGroup("g");
        ProviderCacheItem back = sendItem(item);
        assertNull(back.getDependency());
        assertEquals("g", back.getGroup());
        assertEquals("v", back.getValue(null));
    }

    @Test
    public void namedTagOfEachTypeComesBack() throws Exception {
        NamedTagsDictionary named = new NamedTagsDictionary();
        // Nine values cover int, long, float, double, String, char, boolean, BigDecimal and Date;
        // map equality needs each to keep its Java type, so 2L must not come back as Integer 2.
        List<Object> values = List.of(1, 2L, 3.5f, 4.25, "s", 'c', true, new BigDecimal("6.125"), new Date(7000));
        for (int i = 0; i < values.size(); i++) {
            named.add("tag" + i, values.get(i));
        }
        ProviderCacheItem item = new ProviderCacheItem("v");
        item.setNamedTags(named);
        assertEquals(named.getMap(), sendItem(item).getNamedTags().getMap());
    }

    /**
     * Uses ProviderUtil directly instead of a wrapper: serializedDependencyDetails writes the
     * aggregate and RebuildDependency reads it back, with the children's order kept, so indices 0
     * to 5 match the add call.
     */
    @Test
    public void everyDependencyKindIsRebuilt() throws Exception {
        // Every setter gets a non-default value, so a dropped or swapped field shows up in the
        // list comparison further down.
        SqlCmdParams sp = new SqlCmdParams();
        sp.setCmdParamsType(CmdParamsType.NVarChar);
        sp.setSqlParameterDirection(SqlParamDirection.InputOutput);
        sp.setValue("val");
        sp.setSize(10);
        sp.setIsNullable(true);
        sp.setLocaleId(1033);
        sp.setoffset(4);
        sp.setprecision((byte) 9);
        sp.setScale((byte) 2);
        sp.setSourceColumn("col");
        sp.setSourceColumnNullMapping(true);
        sp.setSqlValue(42);
        sp.setTypeName("tn");
        sp.setUdtTypeName("udt");
        sp.setSourceVersion(SqlDataRowVersion.Proposed);
        sp.setCompareInfo(SqlCmpOptions.IgnoreWidth);
        OracleCmdParams op = new OracleCmdParams();
        op.setDirection(OracleParameterDirection.Output);
        op.setType(OracleCmdParamsType.Int64);
        op.setValue(8L);
        AggregateCacheDependency all = new AggregateCacheDependency();
        all.add(new KeyDependency(List.of("a", "b"), new Date(1000), KeyDependencyType.UpdateOrRemove),
                new FileDependency(List.of("f.txt"), new Date(2000)),
                new SqlCacheDependency("sqlconn", "select 1", SqlCommandType.StoredProcedure, Map.of("@p", sp)),
                new OracleCacheDependency("oraconn", "select 2", OracleCommandType.StoredProcedure, Map.of(":o", op)),
                DBDependencyFactory.createOleDbCacheDependency("ole", "pk1"),
                DBDependencyFactory.createSqlCacheDependency("sql", "pk2"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ProviderUtil.serializedDependencyDetails(all, new CompactWriter(new DataOutputStream(bytes)));
        // The cast expects the outer dependency to be rebuilt as an AggregateCacheDependency.
        List<CacheDependency> deps = ((AggregateCacheDependency) ProviderUtil.RebuildDependency(reader(bytes.toByteArray()))).getDependencies();

        KeyDependency key = (KeyDependency) deps.get(0);
        assertEquals(List.of("a", "b"), key.getCacheKeys());
        assertEquals(1000, key.getStartAfterTicks());
        assertEquals(KeyDependencyType.UpdateOrRemove, key.getKeyDependencyType());
        FileDependency file = (FileDependency) deps.get(1);
        assertEquals(List.of("f.txt"), file.getFileNames());
        assertEquals(2000, file.getStartAfterTicks());
        SqlCacheDependency sql = (SqlCacheDependency) deps.get(2);
        assertEquals(Arrays.asList("sqlconn", "select 1", SqlCommandType.StoredProcedure),
                Arrays.asList(sql.getConnectionString(), sql.getCommandText(), sql.getCommandType()));
        SqlCmdParams p = sql.getCommandParams().get("@p");
        assertEquals(Arrays.asList(CmdParamsType.NVarChar, SqlParamDirection.InputOutput, "val", 10, true, 1033, 4, (byte) 9, (byte) 2,
                "col", true, 42, "tn", "udt", SqlDataRowVersion.Proposed, SqlCmpOptions.IgnoreWidth),
                Arrays.asList(p.getCmdParamsType(), p.getSqlParameterDirection(), p.getValue(), p.getSize(), p.getIsNullable(),
                        p.getLocaleId(), p.getoffset(), p.getPrecision(), p.getScale(), p.getSourceColumn(),
                        p.getSourceColumnNullMapping(), p.getSqlValue(), p.getTypeName(), p.getUdtTypeName(),
                        p.getSourceVersion(), p.getCompareInfo()));
        OracleCacheDependency ora = (OracleCacheDependency) deps.get(3);
        assertEquals(Arrays.asList("oraconn", "select 2", OracleCommandType.StoredProcedure),
                Arrays.asList(ora.getConnectionString(), ora.getCommandText(), ora.getCommandType()));
        OracleCmdParams o = ora.getCommandParams().get(":o");
        assertEquals(Arrays.asList(OracleParameterDirection.Output, OracleCmdParamsType.Int64, 8L),
                Arrays.asList(o.getDirection(), o.getType(), o.getValue()));
        // Indices 4 and 5 are the OleDb and Sql factory dependencies; for example, i = 4 expects
        // DBDependencyType.values()[0] with "ole|pk1", and i = 5 expects values()[1] with
        // "sql|pk2".
        for (int i = 4; i < 6; i++) {
            DBCacheDependency db = (DBCacheDependency) deps.get(i);
            assertEquals(DBDependencyType.values()[i - 4], db.getDBDependencyType());
            assertEquals(i == 4 ? "ole|pk1" : "sql|pk2", db.getConnectionString() + "|" + db.getPrimaryKey());
        }
    }

    /**
     * Fixed key "ds", retry count 1 and Update, which sendDs checks after each round trip.
     */
    static DataStructureWriteOperation dsOp(DistributedDataStructureType type, ProviderDataStructureItem<?> item) {
        DataStructureWriteOperation op = new DataStructureWriteOperation();
        op.setKey("ds");
        op.setRetryCount(1);
        op.setOperationType(DataStructureOperationType.Update);
        op.setDataType(type);
        op.setProviderItem(item);
        return op;
    }

    /**
     * Always sends as Json and checks the header fields and data type before handing back the
     * operation for checks on its data.
     */
    static DataStructureWriteOperation sendDs(DataStructureWriteOperation op) throws Exception {
        DataStructureWriteOperation back = ((DataStructureOperationWrapper) reader(write(new DataStructureOperationWrapper(op, props("Json")))).ReadObject()).getWrappedInstance();
        assertEquals(Arrays.asList("ds", 1, DataStructureOperationType.Update, op.getDataType()),
                Arrays.asList(back.getKey(), back.getRetryCount(), back.getOperationType(), back.getDataType()));
        return back;
    }

    static Object sendData(DistributedDataStructureType type, Object data) throws Exception {
        return sendDs(dsOp(type, new ProviderDataStructureItem<>(data, type))).getProviderItem().getData();
    }

    /**
     * A one-element List of Person comes back as that element's fields as a map, with the int age
     * read as Long 7L. A one-entry Map comes back as a SimpleEntry, and a Queue comes back as an
     * equal list.
     */
    @Test
    public void dataStructureOperationCarriesJsonElements() throws Exception {
        assertEquals(Map.of("name", "ann", "age", 7L),
                sendData(DistributedDataStructureType.List, new ArrayList<>(List.of(new Person("ann", 7)))));
        assertEquals(new AbstractMap.SimpleEntry<>("k", "v"), sendData(DistributedDataStructureType.Map, new HashMap<>(Map.of("k", "v"))));
        assertEquals(List.of("a", "b"), sendData(DistributedDataStructureType.Queue, List.of("a", "b")));

        // The single-argument item constructor is used for Counter, and 5L comes back as a Long; a
        // null provider item stays null.
        assertEquals(5L, sendDs(dsOp(DistributedDataStructureType.Counter, new ProviderDataStructureItem<>(5L))).getProviderItem().getData());
        assertNull(sendDs(dsOp(DistributedDataStructureType.Set, null)).getProviderItem());
    }

    @Test
    public void aValueThatCannotBeSerializedFailsWithTheCause() throws Exception {
        // A bare Object has no serializable form; write is expected to throw an IOException whose
        // cause is an OperationFailedException. The wrapper is built here without TYPES.
        IOException e = assertThrows(IOException.class, () -> write(new ProviderCacheItemWrapper(new ProviderCacheItem(new Object()), props("Binary"))));
        assertTrue(e.getCause() instanceof OperationFailedException);
    }

    @Test
    public void operationResultIsWrittenInItsLayout() throws Exception {
        WriteOperation op = new WriteOperation("k", new ProviderCacheItem("v"), WriteOperationType.Delete, 3);
        OperationResult failed = new OperationResult(op, OperationResult.Status.Failure, new IllegalStateException("boom"));
        failed.setUpdateInCache(true);
        OperationResult retry = new OperationResult(null, OperationResult.Status.FailureRetry, "bad");
        // Three wrappers share one stream: a failed result with an operation and an exception, a
        // retry result with no operation and a string error, and a null result.
        CompactReader r = reader(write(new OperationResultWrapper(failed, props("Binary"), TYPES),
                new OperationResultWrapper(retry, props("Binary")), new OperationResultWrapper((OperationResult) null)));

        // After each ReadObject the test reads the wrapper's fields directly from the stream. For
        // the failed result these are five true flags, the nested operation, a flag, the status
        // name, a flag, the exception's toString text and a closing false.
        assertTrue(r.ReadObject() instanceof OperationResultWrapper);
        for (int i = 0; i < 5; i++) {
            assertTrue(r.ReadBoolean());
        }
        WriteOperation back = ((WriteOperationWrapper) r.ReadObject()).getDeserialize();
        assertEquals(Arrays.asList("k", WriteOperationType.Delete, 3, "v"),
                Arrays.asList(back.getKey(), back.getOperationType(), back.getRetryCount(), back.getProviderCacheItem().getValue(null)));
        assertTrue(r.ReadBoolean());
        assertEquals("Failure", r.ReadObject());
        assertTrue(r.ReadBoolean());
        assertEquals("java.lang.IllegalStateException: boom", r.ReadObject());
        assertFalse(r.ReadBoolean());

        // Without an operation the flags read true, false, false, true, and no operation object
        // follows. The status name comes next, then false, then true and the string error "bad".
        r.ReadObject();
        assertEquals(Arrays.asList(true, false, false, true), Arrays.asList(r.ReadBoolean(), r.ReadBoolean(), r.ReadBoolean(), r.ReadBoolean()));
        assertEquals("FailureRetry", r.ReadObject());
        assertFalse(r.ReadBoolean());
        assertTrue(r.ReadBoolean());
        assertEquals("bad", r.ReadObject());

        // A null result is written as a single false flag.
        r.ReadObject();
        assertFalse(r.ReadBoolean());
    }

    @Test
    public void syncDependencyKeepsCacheIdAndKey() throws Exception {
        // Only the cache id and the key are checked after the round trip; the other constructor
        // arguments are null or "u".
        CacheSyncDependency back = (CacheSyncDependency) reader(write(new CacheSyncDependency("remote", "item1", null, "u", null))).ReadObject();
        assertEquals("remote", back.getCacheId());
        assertEquals("item1", back.getKey());
    }
}
