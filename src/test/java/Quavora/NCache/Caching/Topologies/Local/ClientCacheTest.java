/*
 * Tests ClientCache wired to a SecondLevelCache stub that serves as both its write-through and its
 * read-through provider. Writes are expected to reach the local store and the stub, which supplies
 * the versions. Reads load misses from the stub and return local hits unless ReadThruForced is
 * set, and locks follow the stub. JUnit 4 creates a new instance for each test, so l2 and cache
 * start fresh; some tests rewire cache with a lambda writer or other provider names.
 */
package Quavora.NCache.Caching.Topologies.Local;

import Quavora.NCache.Caching.AsyncCallbackInfo;
import Quavora.NCache.Caching.AutoExpiration.LockExpiration;
import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.CallbackEntry;
import Quavora.NCache.Caching.CallbackInfo;
import Quavora.NCache.Caching.CompressedValueEntry;
import Quavora.NCache.Caching.DataGrouping.GroupInfo;
import Quavora.NCache.Caching.DatasourceProviders.DataProviders;
import Quavora.NCache.Caching.DatasourceProviders.DatasourceMgr;
import Quavora.NCache.Caching.DatasourceProviders.InternalWriteOperation;
import Quavora.NCache.Caching.ItemRemoveReason;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.OperationContextFieldName;
import Quavora.NCache.Caching.OperationContextOperationType;
import Quavora.NCache.Caching.Topologies.CacheInsResultWithEntry;
import Quavora.NCache.Common.BitSet;
import Quavora.NCache.Common.Caching.UserBinaryObject;
import Quavora.NCache.Common.EncryptionUtil;
import Quavora.NCache.Common.Enum.UserObjectType;
import Quavora.NCache.Common.Locking.LockAccessType;
import Quavora.NCache.Common.Logger.JavaLogger;
import Quavora.NCache.Stubs.SecondLevelCache;

import com.quavora.ncache.runtime.caching.ReadMode;
import com.quavora.ncache.runtime.caching.ReadThruOptions;
import com.quavora.ncache.runtime.datasourceprovider.OperationResult;
import com.quavora.ncache.runtime.datasourceprovider.WriteThruProvider;
import com.quavora.ncache.runtime.events.EventDataFilter;
import com.quavora.ncache.runtime.exceptions.OperationFailedException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.Deflater;

import org.junit.Test;
import tangible.RefObject;

import static org.junit.Assert.*;

public class ClientCacheTest {

    /**
     * Stands in for both providers; tests read and write it directly to see what the cache sent
     * and to prepare what it should load.
     */
    private final SecondLevelCache l2 = new SecondLevelCache();
    private ClientCache cache = wire(l2, l2);
    /**
     * Filled by the lambda writer in the callback test with the last operation it received.
     */
    private InternalWriteOperation written;

    /**
     * The providers are registered under these two names; the test with other names shows that
     * without them the cache works locally only.
     */
    private static ClientCache wire(WriteThruProvider writer, SecondLevelCache reader) {
        DataProviders providers = new DataProviders();
        providers.addWriteThru("ClientCacheWriteThru", writer);
        providers.addReadThru("ClientCacheReadThru", reader);
        return wire(providers);
    }

    /**
     * DatasourceMgr is built with the context before the context learns its cache and the cache
     * gets the context, so all three refer to each other once wiring is done.
     */
    private static ClientCache wire(DataProviders providers) {
        ClientCache clientCache = new ClientCache(false, null);
        CacheRuntimeContext context = new CacheRuntimeContext(new JavaLogger("test"), "cacheName", true);
        context.setDsMgr(new DatasourceMgr(providers, context));
        context.setCacheImpl(clientCache);
        clientCache.setContext(context);
        return clientCache;
    }

    private static OperationContext ctx() {
        return new OperationContext(OperationContextFieldName.OperationType, OperationContextOperationType.CacheOperation);
    }

    /**
     * ReadThruForced makes a Get go to l2 even when the key is already held locally.
     */
    private static OperationContext forced() {
        OperationContext c = ctx();
        c.Add(OperationContextFieldName.ReadThruOptions, new ReadThruOptions(ReadMode.ReadThruForced));
        return c;
    }

    private static CacheEntry entry(Object value) {
        return new CacheEntry(value, null, null);
    }

    /**
     * With the providers wired, even this plain Get loads a miss from l2, so a null here means
     * neither level holds the key, except in the test without the client cache providers.
     */
    private Object local(String key) throws Exception {
        CacheEntry e = cache.Get(key, ctx());
        return e == null ? null : e.getValue();
    }

    /**
     * On ACQUIRE, lockId receives the new lock id; on DONT_ACQUIRE it receives the id of an
     * existing lock. The version is only compared for MATCH_VERSION.
     */
    private CacheEntry lockGet(String key, long version, LockAccessType type, RefObject<Object> lockId) throws Exception {
        return cache.Get(key, new RefObject<>(version), lockId, new RefObject<>(new Date()), new LockExpiration(), type, ctx());
    }

    @Test
    public void addAndInsertWriteThroughWithTheSecondLevelVersion() throws Exception {
        cache.Add("a", entry("va"), false, ctx());
        cache.Insert("a", entry("va2"), false, null, 0, LockAccessType.IGNORE_LOCK, ctx());
        assertEquals("va2", l2.get("a"));
        // Add then Insert leaves version 2, taken from the second level rather than counted
        // locally.
        assertEquals(2, cache.Get("a", ctx()).getVersion());

        l2.put("x", "held");
        // "x" already exists in l2, so the bulk Add reports only that key, as an
        // OperationFailedException, and a later Get reads l2's "held" instead of "vx".
        HashMap added = cache.Add(new String[]{"b", "x"}, new CacheEntry[]{entry("vb"), entry("vx")}, false, ctx());
        assertEquals("vb", l2.get("b"));
        assertEquals(l2.getVersion("b"), cache.Get("b", ctx()).getVersion());
        assertTrue(added.get("x") instanceof OperationFailedException);
        assertEquals(1, added.size());
        assertEquals("held", cache.Get("x", false, ctx()).getValue());

        HashMap inserted = cache.Insert(new String[]{"b", "c"}, new CacheEntry[]{entry("vb2"), entry("vc")}, false, ctx());
        assertEquals("vc", l2.get("c"));
        assertEquals(l2.getVersion("b"), cache.Get("b", ctx()).getVersion());
        // Inserting the new key "c" is reported with a CacheInsResultWithEntry, while "b" takes
        // its version from l2.
        assertTrue(inserted.get("c") instanceof CacheInsResultWithEntry);
    }

    @Test
    public void callbacksOfACallbackEntryReachTheWriteOperation() throws Exception {
        // A lambda writer records each operation and reports success, so the test can inspect
        // exactly what the cache handed over.
        cache = wire(op -> {
            written = (InternalWriteOperation) op;
            return new OperationResult(op, OperationResult.Status.Success);
        }, l2);
        CallbackEntry cb = new CallbackEntry("v", new CallbackInfo("c1", (short) 3, EventDataFilter.Metadata),
                new CallbackInfo("c2", (short) 4, EventDataFilter.DataWithMetadata), null);
        cache.Add("k", entry(cb), false, true, ctx());
        assertEquals("v", written.getProviderCacheItem().getValue(Object.class));
        assertEquals("v", local("k"));
        assertEquals(3, written.getClientUpdateCallbackId());
        assertEquals(EventDataFilter.Metadata, written.getClientUpdateCallbackFilter());
        assertEquals(4, written.getClientRemoveCallbackId());
        assertEquals(EventDataFilter.DataWithMetadata, written.getClientRemoveCallbackFilter());
        // With both callbacks set, the client id comes from the remove callback, "c2".
        assertEquals("c2", written.getClientID());

        // With only an async data-source callback, its id 5 and client "c3" are taken.
        cb = new CallbackEntry("w", null, null, new AsyncCallbackInfo("c3", (short) 5, EventDataFilter.None));
        cache.Insert(new String[]{"k"}, new CacheEntry[]{entry(cb)}, false, ctx());
        assertEquals(5, written.getClientDsCallbackId());
        assertEquals("c3", written.getClientID());
    }

    @Test
    public void aFailedWriteThrowsForOneKeyAndIsReportedInBulk() throws Exception {
        OperationFailedException down = new OperationFailedException("down");
        // Every write fails with the same exception instance, so the bulk results can be checked
        // by identity.
        cache = wire(op -> new OperationResult(op, OperationResult.Status.Failure, down), l2);
        assertThrows(OperationFailedException.class, () -> cache.Add("a", entry("v"), false, ctx()));
        // A single Add throws OperationFailedException and a single Insert some RuntimeException;
        // neither stores "a" locally.
        assertThrows(RuntimeException.class, () -> cache.Insert("a", entry("v"), false, null, 0, LockAccessType.IGNORE_LOCK, ctx()));
        assertNull(local("a"));

        HashMap added = cache.Add(new String[]{"b"}, new CacheEntry[]{entry("v")}, false, "t", ctx());
        assertSame(down, added.get("b"));
        assertNull(local("b"));

        // Unlike the bulk Add above, a failed bulk Insert keeps "v" locally while still reporting
        // the failure; a bulk Remove of "c" then reports it too.
        HashMap inserted = cache.Insert(new String[]{"c"}, new CacheEntry[]{entry("v")}, false, ctx());
        assertSame(down, inserted.get("c"));
        assertEquals("v", local("c"));
        assertSame(down, cache.Remove(new String[]{"c"}, ItemRemoveReason.Removed, false, ctx()).get("c"));
    }

    @Test
    public void removeDeletesLocallyAndInTheSecondLevelCache() throws Exception {
        cache.Add("a", entry("v"), false, ctx());
        l2.put("b", "only there");
        assertEquals("v", cache.Remove("a", ItemRemoveReason.Removed, false, null, 0, LockAccessType.IGNORE_LOCK, ctx()).getValue());
        // A key held only in l2 returns null from this overload, but it is still deleted from l2.
        assertNull(cache.Remove("b", ItemRemoveReason.Removed, false, true, null, 0, LockAccessType.IGNORE_LOCK, ctx()));
        assertNull(local("a"));
        assertNull(l2.get("a"));
        assertNull(l2.get("b"));

        cache.Add(new String[]{"c"}, new CacheEntry[]{entry("v")}, false, ctx());
        l2.put("d", "only there");
        // Only "c" was held locally, so the result holds one entry, yet "d" is still deleted from
        // l2.
        HashMap removed = cache.Remove(new String[]{"c", "d"}, ItemRemoveReason.Removed, false, ctx());
        assertEquals(1, removed.size());
        assertNull(local("c"));
        assertNull(l2.get("c"));
        assertNull(l2.get("d"));
    }

    @Test
    public void removeByGroupDeletesOnlyTheGroupsEntriesLocally() throws Exception {
        CacheEntry grouped = entry("g");
        grouped.setGroupInfo(new GroupInfo("grp", null));
        cache.Add(new String[]{"a", "b"}, new CacheEntry[]{grouped, entry("v")}, false, ctx());
        // Only "a" carries group "grp", so only it is removed locally and from l2; "b" survives,
        // and a single group Remove on "b" returns null.
        HashMap removed = cache.Remove(new String[]{"a", "b"}, "grp", ItemRemoveReason.Removed, false, ctx());
        assertEquals(1, removed.size());
        assertNull(local("a"));
        assertEquals("v", local("b"));
        assertNull(l2.get("a"));
        assertNull(cache.Remove("b", "grp", ItemRemoveReason.Removed, false, null, 0, LockAccessType.IGNORE_LOCK, ctx()));
        assertEquals("v", local("b"));
    }

    @Test
    public void getLoadsAMissAndReturnsAHitUnlessReadThruIsForced() throws Exception {
        l2.put("k", "v1");
        // A miss loads "v1" and keeps it, so after l2 changes a plain Get still returns "v1". Only
        // the forced read returns "v2", and the version then matches l2.
        assertEquals("v1", local("k"));
        l2.put("k", "v2");
        assertEquals("v1", local("k"));
        assertEquals("v2", cache.Get("k", forced()).getValue());
        assertEquals(l2.getVersion("k"), cache.Get("k", ctx()).getVersion());

        l2.put("u", "v1");
        // The overload with the extra true flag follows the same rules, and its forced read also
        // replaces the local value with "v2".
        assertEquals("v1", cache.Get("u", true, ctx()).getValue());
        l2.put("u", "v2");
        assertEquals("v1", cache.Get("u", true, ctx()).getValue());
        assertEquals("v2", cache.Get("u", true, forced()).getValue());
        assertEquals("v2", local("u"));
        assertNull(cache.Get("none", true, ctx()));
    }

    @Test
    public void getGroupLoadsAMissIntoTheGroup() throws Exception {
        l2.put("k", "v1");
        RefObject<Long> version = new RefObject<>(0L);
        // The loaded entry is placed into the group with subgroup "sub"; the later calls with null
        // references are local hits until forced.
        CacheEntry loaded = cache.GetGroup("k", "grp", "sub", version, new RefObject<>(null), new RefObject<>(new Date()), null, LockAccessType.IGNORE_LOCK, ctx());
        assertEquals("v1", loaded.getValue());
        assertEquals("sub", loaded.getGroupInfo().getSubGroup());
        l2.put("k", "v2");
        assertEquals("v1", cache.GetGroup("k", "grp", null, version, null, null, null, LockAccessType.IGNORE_LOCK, ctx()).getValue());
        assertEquals("v2", cache.GetGroup("k", "grp", null, version, null, null, null, LockAccessType.IGNORE_LOCK, forced()).getValue());
    }

    @Test
    public void bulkGetReturnsCompressedValuesForHitsAndLoads() throws Exception {
        cache.Add("a", entry("va"), false, ctx());
        l2.put("a", "va2");
        l2.put("b", "vb");
        // The result holds only the keys that were found, 2 of 3, each wrapped in a
        // CompressedValueEntry. Local "a" keeps "va" although l2 has "va2", while "b" is loaded
        // and stored locally.
        HashMap got = cache.Get(new String[]{"a", "b", "none"}, ctx());
        assertEquals(2, got.size());
        assertEquals("va", ((CompressedValueEntry) got.get("a")).getValue());
        assertEquals("vb", ((CompressedValueEntry) got.get("b")).getValue());
        assertEquals("vb", local("b"));
        // Forcing replaces the local "a" with l2's "va2".
        got = cache.Get(new String[]{"a"}, forced());
        assertEquals("va2", ((CompressedValueEntry) got.get("a")).getValue());
        assertEquals("va2", local("a"));
    }

    @Test
    public void getWithVersionAndLockFollowsTheSecondLevelLock() throws Exception {
        cache.Add("k", entry("v"), false, ctx());
        long version = l2.getVersion("k");
        // MATCH_VERSION with l2's version plus one returns null; the exact version returns the
        // entry.
        assertNull(lockGet("k", version + 1, LockAccessType.MATCH_VERSION, new RefObject<>(null)));
        assertEquals("v", lockGet("k", version, LockAccessType.MATCH_VERSION, new RefObject<>(null)).getValue());

        RefObject<Object> lockId = new RefObject<>(null);
        assertEquals("v", lockGet("k", 0, LockAccessType.ACQUIRE, lockId).getValue());
        assertNotNull(lockId.argvalue);
        // A second ACQUIRE fails while the lock is held. DONT_ACQUIRE returns null but hands back
        // the holder's lock id, and a forced IGNORE_LOCK read still gets "v2".
        assertNull(lockGet("k", 0, LockAccessType.ACQUIRE, new RefObject<>(null)));
        RefObject<Object> holder = new RefObject<>(null);
        assertNull(lockGet("k", 0, LockAccessType.DONT_ACQUIRE, holder));
        assertEquals(lockId.argvalue, holder.argvalue);
        l2.put("k", "v2");
        assertEquals("v2", cache.Get("k", new RefObject<>(0L), holder, null, null, LockAccessType.IGNORE_LOCK, forced()).getValue());

        cache.Add("n", entry("w"), false, ctx());
        RefObject<Long> v = new RefObject<>(l2.getVersion("n") + 1);
        assertNull(cache.Get("n", true, v, new RefObject<>(null), new RefObject<>(null), null, LockAccessType.MATCH_VERSION, ctx()));
        RefObject<Object> id = new RefObject<>(null);
        // ACQUIRE succeeds with the same mismatched version reference; afterwards both
        // DONT_ACQUIRE and a second ACQUIRE return null.
        assertEquals("w", cache.Get("n", true, v, id, new RefObject<>(null), null, LockAccessType.ACQUIRE, ctx()).getValue());
        assertNull(cache.Get("n", true, v, new RefObject<>(null), new RefObject<>(null), null, LockAccessType.DONT_ACQUIRE, ctx()));
        assertNull(cache.Get("n", true, v, new RefObject<>(null), new RefObject<>(null), null, LockAccessType.ACQUIRE, ctx()));
    }

    @Test
    public void clientCacheOnlyOperationsSkipTheSecondLevelCache() throws Exception {
        OperationContext only = ctx();
        // IsClientCacheOnlyOperation keeps writes local; the Remove deletes locally, yet l2 keeps
        // "w".
        only.Add(OperationContextFieldName.IsClientCacheOnlyOperation, true);
        cache.Add("a", entry("v"), false, only);
        cache.Insert(new String[]{"b"}, new CacheEntry[]{entry("v")}, false, only);
        assertNull(l2.get("a"));
        assertNull(l2.get("b"));
        assertEquals("v", local("a"));
        l2.put("a", "w");
        assertNotNull(cache.Remove("a", ItemRemoveReason.Removed, false, null, 0, LockAccessType.IGNORE_LOCK, only));
        assertEquals("w", l2.get("a"));
    }

    @Test
    public void withoutTheClientCacheProvidersOnlyTheLocalCacheWorks() throws Exception {
        DataProviders other = new DataProviders();
        other.addWriteThru("Other", l2);
        other.addReadThru("Other", l2);
        cache = wire(other);
        cache.Add("a", entry("v"), false, ctx());
        // Under other provider names a bulk Add reports nothing, l2 stays empty and the local
        // version is 0. ACQUIRE followed by DONT_ACQUIRE both return the value, and misses are not
        // loaded.
        assertTrue(cache.Add(new String[]{"b"}, new CacheEntry[]{entry("v")}, false, ctx()).isEmpty());
        assertNull(l2.get("a"));
        assertEquals(0, cache.Get("a", ctx()).getVersion());
        assertEquals("v", lockGet("b", 0, LockAccessType.ACQUIRE, new RefObject<>(null)).getValue());
        assertEquals("v", lockGet("b", 0, LockAccessType.DONT_ACQUIRE, new RefObject<>(null)).getValue());
        l2.put("c", "there");
        assertNull(local("c"));
        assertTrue(cache.Get(new String[]{"c"}, ctx()).isEmpty());
        assertNotNull(cache.Remove("a", ItemRemoveReason.Removed, false, null, 0, LockAccessType.IGNORE_LOCK, ctx()));
        assertEquals("there", l2.get("c"));

        // With no DatasourceMgr at all, locking and a forced bulk Get still work locally and
        // return no loaded keys.
        cache.getContext().setDsMgr(null);
        assertEquals("v", lockGet("b", 0, LockAccessType.ACQUIRE, new RefObject<>(null)).getValue());
        assertTrue(cache.Get(new String[]{"c"}, forced()).isEmpty());
    }

    @Test
    public void outprocDataIsDecompressedAndDecrypted() throws Exception {
        byte[] plain = "data".getBytes(StandardCharsets.UTF_8);
        Deflater deflater = new Deflater();
        // The input is encrypted with EncryptionUtil first and then deflated, so the service must
        // inflate before it decrypts.
        deflater.setInput(EncryptionUtil.Encrypt("data"));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        // deflate returns how many bytes it wrote into buf, and the loop copies them out until the
        // deflater has finished.
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        cache.setIsInProc(false);
        ClientCache.OutprocDataFormatService service = new ClientCache.OutprocDataFormatService(cache.getContext());
        // The flag starts with bit value 2 set, and GetCacheData is expected to clear it once it
        // has returned the plain bytes.
        BitSet flag = BitSet.Create((byte) 2);
        UserBinaryObject data = UserBinaryObject.createUserBinaryObject(out.toByteArray());
        byte[] got = service.GetCacheData(data, flag, UserObjectType.CacheItem);
        assertArrayEquals(plain, got);
        assertFalse(flag.IsAnyBitSet((byte) 2));
        // GetClientData hands back the same object, and a non-binary value such as "other" passes
        // through unchanged.
        assertSame(data, service.GetClientData(data, new RefObject<>(flag)));
        assertEquals("other", service.GetCacheData("other", flag));
        // In-proc, with bit 2 already cleared above, uncompressed bytes come back as they are.
        cache.setIsInProc(true);
        assertArrayEquals(plain, (byte[]) service.GetCacheData(UserBinaryObject.createUserBinaryObject(plain), flag));
    }
}
