package Quavora.NCache.Caching;

import com.quavora.ncache.runtime.events.EventDataFilter;

/**
 * A client's callback registration: client id, callback id and the data it wants with events.
 */
public class CallbackInfo {

    private String _client;
    private Object _callback;
    private EventDataFilter _dataFilter;

    public CallbackInfo(String client, Object callback, EventDataFilter dataFilter) {
        _client = client;
        _callback = callback;
        _dataFilter = dataFilter;
    }

    public final String getClient() {
        return _client;
    }

    public final Object getCallback() {
        return _callback;
    }

    public final EventDataFilter getDataFilter() {
        return _dataFilter;
    }
}
