/*
 * Exercises CacheSyncManager against RemoteCache stubs. The tests check that local entries
 * depending on remote keys get registered with the remote cache, are updated when the remote item
 * changes, and are removed when it is removed, cleared or stopped. They also check that a remote
 * key is unregistered when its last dependent goes. Each test first calls start, which wires a
 * ClientCache, a runtime context and a Cache with read-thru and write-thru providers on a
 * SecondLevelCache before building the manager; its flag sets whether this node is the sync
 * coordinator. Entries are inserted as client-cache-only operations and read straight from the
 * client cache, so assertions see only what the manager did to them.
 */
package Quavora.NCache.Caching.CacheSynchronization;

import static org.junit.Assert.*;

import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.DatasourceProviders.DataProviders;
import Quavora.NCache.Caching.DatasourceProviders.DatasourceMgr;
import Quavora.NCache.Caching.EvictionPolicies.PriorityEvictionHint;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.OperationContextFieldName;
import Quavora.NCache.Caching.Topologies.CacheAddResult;
import Quavora.NCache.Caching.Topologies.CacheInsResult;
import Quavora.NCache.Caching.Topologies.Local.ClientCache;
import Quavora.NCache.Common.EncryptionUtil;
import Quavora.NCache.Common.Locking.LockAccessType;
import Quavora.NCache.Common.Logger.JavaLogger;
import Quavora.NCache.Stubs.RemoteCache;
import Quavora.NCache.Stubs.SecondLevelCache;

import com.quavora.ncache.runtime.CacheItemPriority;
import com.quavora.ncache.runtime.util.TimeSpan;

import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

public class CacheSyncManagerTest {

    /**
     * One stub per test instance, named "Remote" like the cache name dep uses, so registrations
     * and notifications in most tests go through it.
     */
    private final RemoteCache remote = new RemoteCache("Remote");
    private CacheRuntimeContext context;
    private ClientCache clientCache;
    private Cache cache;
    private CacheSyncManager syncManager;

    /**
     * Must run before any helper, since they all use the fields it assigns; the context gets the
     * datasource manager and cache implementation before Cache and the manager are built on it.
     */
    private void start(boolean coordinator) {
        SecondLevelCache l2 = new SecondLevelCache();
        DataProviders providers = new DataProviders();
        // Both providers are backed by one SecondLevelCache under fixed names.
        providers.addWriteThru("ClientCacheWriteThru", l2);
        providers.addReadThru("ClientCacheReadThru", l2);
        clientCache = new ClientCache(false, null);
        context = new CacheRuntimeContext(new JavaLogger("test"), "cacheName", coordinator);
        context.setDsMgr(new DatasourceMgr(providers, context));
        context.setCacheImpl(clientCache);
        clientCache.setContext(context);
        cache = new Cache(context);
        syncManager = new CacheSyncManager(cache, context);
    }

    /**
     * Every call builds a new dependency object, so tests that remove with dep(...) expect the
     * manager to match by cache name and key, not by instance.
     */
    private CacheSyncDependency dep(String remoteKey) {
        return new CacheSyncDependency("Remote", remoteKey, remote, null, null);
    }

    private static OperationContext clientOnly() {
        return new OperationContext(OperationContextFieldName.IsClientCacheOnlyOperation, true);
    }

    /** Puts a local key (client cache only) depending on d, returns its entry. */
    private CacheEntry local(String key, CacheSyncDependency d) throws Exception {
        // The client-only context keeps the insert in the client cache; the value "v-" + key (for
        // example "v-a") lets later checks tell the original from a remote update.
        cache.Insert(key, "v-" + key, null, d, null, null, null, null, null, null, 0, LockAccessType.IGNORE_LOCK, null, null, clientOnly());
        return get(key);
    }

    private CacheEntry get(String key) throws Exception {
        return clientCache.Get(key, new OperationContext());
    }

    private CacheEntry add(String key, String remoteKey) throws Exception {
        CacheSyncDependency d = dep(remoteKey);
        CacheEntry entry = local(key, d);
        // The entry is inserted before the manager hears of it, so a remote notification always
        // has a local entry to act on.
        syncManager.AddDependency(key, d);
        return entry;
    }

    private DependencyStatus status(String remoteKey) {
        // The cache id "remote" is lowercase while dependencies use "Remote", so these status
        // checks rely on names matching regardless of case.
        return syncManager.GetDependencyStatus(new CacheSyncManager.SyncItem(remoteKey, "remote"));
    }

    @Test
    public void addDependencyRegistersWithCredentials() throws Exception {
        start(true);
        // Credentials go in encrypted, and the assertions expect the stub to receive the plain
        // "user" and "secret" when it initializes.
        syncManager.SetSecurityCredentials(EncryptionUtil.Encrypt("user"), EncryptionUtil.Encrypt("secret"));
        CacheSyncDependency d = dep("rk");
        // Entry "b" has no dependency; the bulk call is expected to skip it and still register
        // "rk" through "a".
        syncManager.AddDependency(new Object[]{"a", "b"}, new CacheEntry[]{local("a", d), local("b", null)});
        syncManager.AddDependency("c", d);
        assertTrue(remote.isRegistered("rk"));
        assertEquals("user", remote.getUserId());
        assertEquals("secret", remote.getPassword());
        assertEquals(DependencyStatus.Unchanged, status("rk"));
        assertEquals(DependencyStatus.Unchanged, d.GetStatus(syncManager));
    }

    @Test
    public void remoteChangeReinsertsDependents() throws Exception {
        start(true);
        add("a", "rk");
        add("b", "rk");
        RemoteCache.Item item = new RemoteCache.Item();
        item.value = "new";
        item.absoluteExpiration = new Date(4000000000000L);
        // 600000000 ticks of 100 ns is 60 seconds of sliding expiration.
        item.slidingExpiration = new TimeSpan(600000000L);
        item.group = "g";
        item.queryInfo = new HashMap();
        item.priority = CacheItemPriority.High;
        // The checks run right after put, so the update is expected to reach both dependents
        // before put returns.
        remote.put("rk", item);
        for (String key : new String[]{"a", "b"}) {
            CacheEntry entry = get(key);
            assertEquals("new", entry.getValue());
            // Version 1 after a single remote update of each entry.
            assertEquals(1, entry.getVersion());
            assertEquals(item.absoluteExpiration, entry.getExpirationHint().getAbsoluteTime());
            assertEquals(item.slidingExpiration, entry.getExpirationHint().getSlidingTime());
            assertEquals("g", entry.getGroupInfo().getGroup());
            // assertSame: the query info map is expected to pass through by reference, not as a
            // copy.
            assertSame(item.queryInfo, entry.getQueryInfo());
            assertEquals(CacheItemPriority.High, ((PriorityEvictionHint) entry.getEvictionHint()).getPriority());
        }
        assertEquals(DependencyStatus.Unchanged, status("rk"));
    }

    @Test
    public void remoteRemoveDropsDependents() throws Exception {
        start(true);
        add("a", "rk");
        add("b", "rk");
        add("c", "rk2");
        // Only dependents of "rk" go; "c" depends on "rk2" and must survive.
        remote.remove("rk");
        assertNull(get("a"));
        assertNull(get("b"));
        assertNotNull(get("c"));
        assertFalse(remote.isRegistered("rk"));
        assertEquals(DependencyStatus.Expired, status("rk"));
    }

    @Test
    public void remoteClearOrStopDropsDependents() throws Exception {
        start(true);
        add("a", "rk");
        // Clear unregisters and drops dependents but leaves the stub undisposed, so "b" can
        // register on it again; only stop disposes it.
        remote.clear();
        assertNull(get("a"));
        assertFalse(remote.isRegistered("rk"));
        assertFalse(remote.isDisposed());
        add("b", "rk");
        remote.stop();
        assertNull(get("b"));
        assertTrue(remote.isDisposed());
        assertEquals(DependencyStatus.Expired, status("rk"));
    }

    @Test
    public void removeDependencyUnregistersWithLastKey() throws Exception {
        start(true);
        add("a", "rk");
        add("b", "rk");
        // With "b" still depending on "rk", removing "a" keeps the registration; it goes only with
        // the last key.
        syncManager.RemoveDependency("a", dep("rk"));
        assertTrue(remote.isRegistered("rk"));
        assertEquals(DependencyStatus.Unchanged, status("rk"));
        syncManager.RemoveDependency("b", dep("rk"));
        assertFalse(remote.isRegistered("rk"));
        assertEquals(DependencyStatus.Expired, status("rk"));
    }

    @Test
    public void bulkRemoveDependencyUndoesOnlyFailedKeys() throws Exception {
        start(true);
        String[] keys = {"a", "b", "c", "d"};
        // Each key has its own remote key ("a" uses "ra"); KeyExists and Failure are expected to
        // undo their registrations, while Success and SuccessOverwrite keep theirs.
        Object[] results = {CacheAddResult.KeyExists, CacheAddResult.Success, CacheInsResult.Failure, CacheInsResult.SuccessOverwrite};
        CacheEntry[] entries = new CacheEntry[4];
        HashMap failed = new HashMap();
        for (int i = 0; i < 4; i++) {
            entries[i] = add(keys[i], "r" + keys[i]);
            failed.put(keys[i], results[i]);
        }
        syncManager.RemoveDependency(keys, entries, failed);
        assertFalse(remote.isRegistered("ra"));
        assertTrue(remote.isRegistered("rb"));
        assertFalse(remote.isRegistered("rc"));
        assertTrue(remote.isRegistered("rd"));
    }

    @Test
    public void nonCoordinatorWaitsUntilActivated() throws Exception {
        // Not the coordinator: dependencies wait in the inactive list instead of registering, and
        // removing "b" takes it off that list, leaving one.
        start(false);
        add("a", "rk");
        add("b", "rk2");
        syncManager.RemoveDependency("b", dep("rk2"));
        assertEquals(1, syncManager.getInactiveDependencies().size());
        assertFalse(remote.isRegistered("rk"));
        // After promotion, one run() is expected to register what waited and empty the list, with
        // the removed "rk2" staying unregistered.
        context.setIsDbSyncCoordinator(true);
        syncManager.run();
        assertTrue(syncManager.getInactiveDependencies().isEmpty());
        assertTrue(remote.isRegistered("rk"));
        assertFalse(remote.isRegistered("rk2"));
        assertEquals(DependencyStatus.Unchanged, status("rk"));
    }

    @Test
    public void touchReachesSyncCacheAtInterval() throws Exception {
        // The property is set only around start, so the manager must read it at construction; the
        // finally clears it so other tests keep the default.
        System.setProperty("NCacheServer.TouchInterval", "1");
        try {
            start(true);
        } finally {
            System.clearProperty("NCacheServer.TouchInterval");
        }
        add("a", "rk");
        RemoteCache other = new RemoteCache("Other");
        CacheSyncDependency d = new CacheSyncDependency("Other", "ok", other, null, null);
        local("b", d);
        syncManager.AddDependency("b", d);
        // "Other" has no dependency on "rk", yet the touch is expected to reach it too, so each
        // sync cache gets every touched key.
        syncManager.addToTouch("rk");
        // Touching is not immediate, so this polls up to 40 times 100 ms, about 4 seconds,
        // stopping early once both stubs show "rk".
        for (int i = 0; i < 40 && !(remote.getTouched().contains("rk") && other.getTouched().contains("rk")); i++) {
            Thread.sleep(100);
        }
        assertTrue(remote.getTouched().contains("rk"));
        assertTrue(other.getTouched().contains("rk"));
    }

    @Test
    public void aSyncCacheThatFailsToInitializeIsNotKept() throws Exception {
        start(true);
        // A stub whose Initialize throws; the manager must not keep it, so a later add with the
        // normal stub registers through a fresh one.
        RemoteCache refusing = new RemoteCache("Remote") {
            @Override
            public synchronized void Initialize(String userId, String password) {
                throw new IllegalStateException("refused");
            }
        };
        CacheSyncDependency d = new CacheSyncDependency("Remote", "rk", refusing, null, null);
        local("a", d);
        syncManager.AddDependency("a", d);
        assertFalse(refusing.isRegistered("rk"));
        assertEquals(DependencyStatus.Expired, status("rk"));
        add("b", "rk");
        assertTrue(remote.isRegistered("rk"));
    }

    @Test
    public void clearAndDisposeEmptyTheManager() throws Exception {
        start(true);
        add("a", "rk");
        // After Clear a remote put must leave "a" at its original "v-a", proving its subscription
        // is gone.
        syncManager.Clear();
        assertEquals(DependencyStatus.Expired, status("rk"));
        assertFalse(remote.isRegistered("rk"));
        RemoteCache.Item item = new RemoteCache.Item();
        item.value = "new";
        remote.put("rk", item);
        assertEquals("v-a", get("a").getValue());
        add("b", "rk");
        // dispose is expected to also dispose the sync cache and reset the status to Expired.
        syncManager.dispose();
        assertEquals(DependencyStatus.Expired, status("rk"));
        assertTrue(remote.isDisposed());
    }

    @Test
    public void statusAndNotificationBranches() throws Exception {
        start(true);
        add("a", "rk");
        // An unregistered key reads Expired, while "REMOTE" with a null cache object reads
        // Unchanged, so status depends only on the name and key.
        assertEquals(DependencyStatus.Expired, dep("other").GetStatus(syncManager));
        assertEquals(DependencyStatus.Unchanged, new CacheSyncDependency("REMOTE", "rk", null, null, null).GetStatus(syncManager));
        // Expired for a key with no dependents must leave "a" and the "rk" status untouched.
        syncManager.Synchronize(new CacheSyncManager.SyncItem("other", "remote"), DependencyStatus.Expired);
        assertNotNull(get("a"));
        assertEquals(DependencyStatus.Unchanged, status("rk"));
    }
}
