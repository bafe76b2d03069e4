/*
 * Registers read-through and write-through providers by name in two maps and hands them back on
 * request, along with one shared parameter map. Every name is lower-cased before put, get and
 * remove, so lookups ignore case.
 */
package Quavora.NCache.Caching.DatasourceProviders;

import com.quavora.ncache.runtime.datasourceprovider.ReadThruProvider;
import com.quavora.ncache.runtime.datasourceprovider.WriteThruProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Represents list of providers
 *
 */
public class DataProviders {

    public Map<String, ReadThruProvider> readerThruProviders;

    public Map<String, WriteThruProvider> writerThruProviders;

    public Map<String, String> parameters;

    public DataProviders() {
        readerThruProviders = new HashMap<String, ReadThruProvider>();
        writerThruProviders = new HashMap<String, WriteThruProvider>();
    }

    public void addWriteThru(String providerName, WriteThruProvider writeThruProvider) {
        // Adding under a name that is already present replaces the earlier provider, for example
        // "Sql" after "SQL".
        this.writerThruProviders.put(providerName.toLowerCase(), writeThruProvider);
    }

    public void addReadThru(String providerName, ReadThruProvider readThruProvider) {
        this.readerThruProviders.put(providerName.toLowerCase(), readThruProvider);
    }

    public WriteThruProvider getWriteThru(String providerName) {
        // A missing name fails here with a NullPointerException carrying this message instead of
        // returning null, and a null providerName fails earlier in toLowerCase.
        return Objects.requireNonNull(this.writerThruProviders.get(providerName.toLowerCase()), "Given provider is not initialized");
    }

    public WriteThruProvider removeWriteThru(String providerName) {
        // Unlike getWriteThru, removing an unknown name just returns null.
        return this.writerThruProviders.remove(providerName.toLowerCase());
    }

    public ReadThruProvider getReadThru(String providerName) throws Exception {
        return Objects.requireNonNull(this.readerThruProviders.get(providerName.toLowerCase()), "Given provider is not initialized");
    }

    public ReadThruProvider removeReadThru(String providerName) throws Exception {
        return this.readerThruProviders.remove(providerName.toLowerCase());
    }

    public void addparameters(Map<String, String> parameters) {
        // The map is kept as given, and parameters stays null until this is called, since the
        // constructor creates only the provider maps.
        this.parameters = parameters;
    }

    public Map<String, String> getparameters() {
        return parameters;
    }

}
