package Quavora.NCache.Caching.DatasourceProviders;

import com.quavora.ncache.runtime.datasourceprovider.ReadThruProvider;

/**
 * Holds the read-thru provider registered under one name; the reader is null when none is.
 */
public class ReadThruProviderMgr {

    private final ReadThruProvider _dsReader;

    public ReadThruProviderMgr(ReadThruProvider dsReader) {
        _dsReader = dsReader;
    }

    public ReadThruProvider getDsReader() {
        return _dsReader;
    }
}
