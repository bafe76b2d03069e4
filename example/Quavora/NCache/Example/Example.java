/*
 * Builds one cache the way a host program would: a DataProviders registry that holds the same
 * SecondLevelCache as both its write-thru and read-thru provider, a DatasourceMgr, and a
 * ClientCache, joined through one shared CacheRuntimeContext. A Cache and a CacheSyncManager are
 * then built over that context. The jobs exercise the provider registry, jar loading through
 * ClassPaths, and the client cache's Add, Insert, Get, locking Get, bulk Get and Remove. They also
 * cover sync dependencies on a RemoteCache item, CompactWriter and CompactReader round trips of
 * the provider wrappers, and the OutprocDataFormatService. Jobs run in the written order and
 * several rely on state left by earlier ones, so reordering them changes what they print.
 */
package Quavora.NCache.Example;

import Quavora.NCache.Caching.AutoExpiration.LockExpiration;
import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheLoader.JarFileLoader;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.CacheSynchronization.CacheSyncDependency;
import Quavora.NCache.Caching.CacheSynchronization.CacheSyncManager;
import Quavora.NCache.Caching.CompressedValueEntry;
import Quavora.NCache.Caching.DatasourceProviders.ClassPaths;
import Quavora.NCache.Caching.DatasourceProviders.DataProviders;
import Quavora.NCache.Caching.DatasourceProviders.DatasourceMgr;
import Quavora.NCache.Caching.DatasourceProviders.OperationResultWrapper;
import Quavora.NCache.Caching.DatasourceProviders.WriteOperationWrapper;
import Quavora.NCache.Caching.ItemRemoveReason;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.OperationContextFieldName;
import Quavora.NCache.Caching.Topologies.Local.ClientCache;
import Quavora.NCache.Common.BitSet;
import Quavora.NCache.Common.Caching.UserBinaryObject;
import Quavora.NCache.Common.Locking.LockAccessType;
import Quavora.NCache.Common.Logger.JavaLogger;
import Quavora.NCache.Stubs.RemoteCache;
import Quavora.NCache.Stubs.SecondLevelCache;

import com.quavora.ncache.runtime.datasourceprovider.OperationResult;
import com.quavora.ncache.runtime.datasourceprovider.ProviderCacheItem;
import com.quavora.ncache.runtime.datasourceprovider.WriteOperation;
import com.quavora.ncache.runtime.datasourceprovider.WriteOperationType;
import com.quavora.ncache.runtime.util.TimeSpan;
import com.quavora.ncache.serialization.standard.io.CompactReader;
import com.quavora.ncache.serialization.standard.io.CompactWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.Deflater;

import tangible.RefObject;

/**
 * Starts the library as a host program would, with the stand-ins of stubs/, and runs each job
 * once, printing one line per job with what came back.
 */
public class Example {

    /**
     * One unit of work whose return value is printed; it may throw any Exception.
     */
    interface Job {
        Object run() throws Exception;
    }

    /**
     * Prints the name with the job's result, or with "error " and the exception text when the job
     * throws an Exception, so one failing job does not stop the ones after it; an Error is not
     * caught and ends main.
     */
    static void job(String name, Job job) {
        Object result;
        try {
            result = job.run();
        } catch (Exception e) {
            result = "error " + e;
        }
        System.out.println(name + ": " + result);
    }

    public static void main(String[] args) throws Exception {
        // l2 is read back after writes by l2Content, and is seeded directly for the read-thru job.
        SecondLevelCache l2 = new SecondLevelCache();
        DataProviders providers = new DataProviders();
        providers.addWriteThru("ClientCacheWriteThru", l2);
        providers.addReadThru("ClientCacheReadThru", l2);
        ClientCache clientCache = new ClientCache(false, null);
        CacheRuntimeContext context = new CacheRuntimeContext(new JavaLogger("example"), "cacheName", true);
        // The context must hold both the data source manager and the client cache before Cache and
        // CacheSyncManager are built on it, and clientCache gets the same context, so every part
        // sees one logger, manager and store.
        context.setDsMgr(new DatasourceMgr(providers, context));
        context.setCacheImpl(clientCache);
        clientCache.setContext(context);
        Cache cache = new Cache(context);
        CacheSyncManager syncManager = new CacheSyncManager(cache, context);

        SecondLevelCache other = new SecondLevelCache();
        // Registers under a mixed-case name and asks with an upper-case one; the reply tells
        // whether the lookup returned the same object by identity.
        job("providers add, get (any case)", () -> {
            providers.addReadThru("Orders", other);
            return providers.getReadThru("ORDERS") == other ? "the provider added" : "another provider";
        });
        // Removes by a lower-case name; the next job asks for a name never registered and prints
        // whatever comes back, null included.
        job("providers remove", () -> providers.removeReadThru("orders") == other ? "the provider added" : "null");
        job("providers unknown name", () -> providers.getWriteThru("NoSuchProvider"));

        // A temporary folder with one jar holding provider.properties and one plain text file, to
        // show which files addPath turns into loader URLs.
        File dir = Files.createTempDirectory("example-jars").toFile();
        File jar = new File(dir, "provider.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("provider.properties"));
            out.write("name=provider\n".getBytes(StandardCharsets.UTF_8));
        }
        File notes = new File(dir, "notes.txt");
        Files.writeString(notes.toPath(), "not a jar");
        job("ClassPaths.addPath", () -> {
            // try-with-resources closes the loader after its URLs and the resource lookup are
            // printed.
            try (JarFileLoader loader = ClassPaths.addPath(dir)) {
                return Arrays.toString(loader.getURLs()) + ", getResource(provider.properties) -> " + loader.getResource("provider.properties");
            }
        });
        job("ClassPaths.addPath missing folder", () -> ClassPaths.addPath(new File(dir, "missing")));
        // The files are deleted before the folder because File.delete does not remove a folder
        // that still has entries.
        jar.delete();
        notes.delete();
        dir.delete();

        // Each write job appends l2Content, so the line shows what l2 holds for the key, and its
        // version, after the local write.
        job("client cache Add k1=v1", () -> clientCache.Add("k1", new CacheEntry("v1", null, null), false, new OperationContext()) + l2Content(l2, "k1"));
        job("client cache Insert k1=v2", () -> clientCache.Insert("k1", new CacheEntry("v2", null, null), false, null, 0, LockAccessType.IGNORE_LOCK, new OperationContext()).getResult() + l2Content(l2, "k1"));
        // Reads k1 after the Add and Insert above; a null entry would make getValue throw, and job
        // would print that as an error.
        job("client cache Get k1 (hit)", () -> clientCache.Get("k1", new OperationContext()).getValue());
        l2.put("k2", "from l2");
        // k2 exists only in l2, so this Get shows whether a local miss is filled from the
        // read-thru provider.
        job("client cache Get k2 (miss, read from l2)", () -> clientCache.Get("k2", new OperationContext()).getValue());
        job("client cache Get k1 with lock", () -> {
            // The RefObject holders act as out-parameters; the call may fill the version, lock id
            // and lock date, and the line prints the first two.
            RefObject<Long> version = new RefObject<>(0L);
            RefObject<Object> lockId = new RefObject<>(null);
            RefObject<Date> lockDate = new RefObject<>(null);
            CacheEntry entry = clientCache.Get("k1", true, version, lockId, lockDate, new LockExpiration(new TimeSpan(300_000_000L)), LockAccessType.ACQUIRE, new OperationContext());
            return (entry == null ? null : entry.getValue()) + ", version " + version.argvalue + ", lock id " + lockId.argvalue;
        });
        job("client cache bulk Get k1, k2, k3", () -> {
            // A TreeMap sorts the keys so the printed map has a fixed order; each value in the
            // returned table is cast to CompressedValueEntry and only its value is kept.
            Map<Object, Object> values = new TreeMap<>();
            HashMap<?, ?> table = clientCache.Get(new String[]{"k1", "k2", "k3"}, new OperationContext());
            table.forEach((k, v) -> values.put(k, ((CompressedValueEntry) v).getValue()));
            return values;
        });
        // Prints the value of the Remove result, then what l2 still has for k1.
        job("client cache Remove k1", () -> clientCache.Remove("k1", ItemRemoveReason.Removed, false, null, 0, LockAccessType.IGNORE_LOCK, new OperationContext()).getValue() + l2Content(l2, "k1"));

        RemoteCache remote = new RemoteCache("RemoteCache");
        RemoteCache.Item item = new RemoteCache.Item();
        item.value = "remote v1";
        remote.put("rk", item);
        // Every sync job uses this context, with IsClientCacheOnlyOperation set to true, for its
        // local Add and Get.
        OperationContext localOnly = new OperationContext(OperationContextFieldName.IsClientCacheOnlyOperation, true);
        job("sync dependency local -> RemoteCache/rk", () -> {
            CacheEntry entry = new CacheEntry("remote v1", null, null);
            // The dependency names the remote cache id and the key rk and carries the RemoteCache
            // object itself; the entry is added locally, and the same dependency is registered
            // with the sync manager under the key local.
            entry.setSyncDependency(new CacheSyncDependency("RemoteCache", "rk", remote, null, null));
            clientCache.Add("local", entry, false, localOnly);
            syncManager.AddDependency("local", entry.getSyncDependency());
            return "local = " + clientCache.Get("local", localOnly).getValue();
        });
        // Replaces rk with a new item in the remote cache, then reads local to show whether the
        // change reached it.
        job("sync remote rk changed", () -> {
            RemoteCache.Item changed = new RemoteCache.Item();
            changed.value = "remote v2";
            remote.put("rk", changed);
            return "local = " + clientCache.Get("local", localOnly).getValue();
        });
        job("sync remote rk removed", () -> {
            remote.remove("rk");
            // Checks the returned entry against null without calling getValue, so a missing local
            // item prints true instead of an error.
            return "local key gone: " + (clientCache.Get("local", localOnly) == null);
        });

        Map<String, String> props = Map.of("serialization-context", "cacheName", "serilization-format", "Binary");
        WriteOperation operation = new WriteOperation("wk", new ProviderCacheItem("wire value"), WriteOperationType.Add, 0);
        job("wire WriteOperation read back", () -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Writes the wrapper into an in-memory buffer, reads it back from the same bytes and
            // unwraps the WriteOperation with getDeserialize, so the printed key, type and value
            // show what survived the round trip.
            new CompactWriter(new DataOutputStream(bytes)).WriteObject(new WriteOperationWrapper(operation, props, null));
            CompactReader reader = new CompactReader(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            WriteOperation back = ((WriteOperationWrapper) reader.ReadObject()).getDeserialize();
            return "key " + back.getKey() + ", type " + back.getOperationType() + ", value " + back.getProviderCacheItem().getValue(Object.class);
        });
        job("wire OperationResult", () -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new CompactWriter(new DataOutputStream(bytes)).WriteObject(new OperationResultWrapper(new OperationResult(operation, OperationResult.Status.Success), props));
            // Only the size of the written form is printed; nothing reads it back.
            return bytes.size() + " bytes";
        });

        job("OutprocDataFormatService.GetCacheData (compressed)", () -> {
            // Deflates a known string into a 256-byte buffer; copyOf keeps only as many bytes as
            // deflate reports writing, and end releases the Deflater's native memory.
            Deflater deflater = new Deflater();
            deflater.setInput("compressed text, inflated".getBytes(StandardCharsets.UTF_8));
            deflater.finish();
            byte[] buffer = new byte[256];
            byte[] compressed = Arrays.copyOf(buffer, deflater.deflate(buffer));
            deflater.end();
            // A new BitSet with bit 2 set is passed along with the bytes; the result is cast to
            // byte[] and decoded as UTF-8, so the line can be compared with the text deflated
            // above.
            BitSet flag = new BitSet();
            flag.SetBit((byte) 2);
            byte[] data = (byte[]) new ClientCache.OutprocDataFormatService(context).GetCacheData(UserBinaryObject.createUserBinaryObject(compressed), flag);
            return new String(data, StandardCharsets.UTF_8);
        });
    }

    /**
     * Suffix for the write jobs: the value and version l2 holds for the key, read after the job's
     * local operation.
     */
    private static String l2Content(SecondLevelCache l2, String key) {
        return "; l2 " + key + " = " + l2.get(key) + " (version " + l2.getVersion(key) + ")";
    }
}
