/*
 * Checks DataProviders name lookup. Provider names match regardless of letter case, read-thru and
 * write-thru names are kept apart, and removal returns the removed provider or null. Looking up a
 * name that was never registered throws NullPointerException with a fixed message.
 */
package Quavora.NCache.Caching.DatasourceProviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.quavora.ncache.runtime.datasourceprovider.ReadThruProvider;
import com.quavora.ncache.runtime.datasourceprovider.WriteThruProvider;

import org.junit.Test;

public class DataProvidersTest {

    @Test
    public void addGetInAnyCaseRemove() throws Exception {
        DataProviders providers = new DataProviders();
        ReadThruProvider reader = key -> null;
        // Minimal lambdas are enough, since only identity is checked with assertSame.
        WriteThruProvider writer = op -> null;
        providers.addReadThru("Orders", reader);
        providers.addWriteThru("orders", writer);
        assertSame(reader, providers.getReadThru("ORDERS"));
        assertSame(writer, providers.getWriteThru("Orders"));
        // Mixed-case names such as "oRDERS" still find the provider added as "Orders", so names
        // are matched without regard to case.
        assertSame(reader, providers.removeReadThru("oRDERS"));
        assertSame(writer, providers.removeWriteThru("ORDERS"));
        // A second removal of the same name finds nothing and returns null instead of throwing.
        assertNull(providers.removeReadThru("orders"));
    }

    @Test
    public void unknownNameGivesError() {
        DataProviders providers = new DataProviders();
        providers.addReadThru("orders", key -> null);
        // "orders" exists only as a read-thru provider, so the write-thru lookup throws, showing
        // the two kinds are stored separately.
        assertEquals("Given provider is not initialized", assertThrows(NullPointerException.class, () -> providers.getWriteThru("orders")).getMessage());
        assertEquals("Given provider is not initialized", assertThrows(NullPointerException.class, () -> providers.getReadThru("customers")).getMessage());
    }
}
