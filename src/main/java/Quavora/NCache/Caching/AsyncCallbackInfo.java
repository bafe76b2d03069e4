package Quavora.NCache.Caching;

import com.quavora.ncache.runtime.events.EventDataFilter;

/**
 * Callback registration for the completion of an asynchronous (write-behind) operation.
 */
public class AsyncCallbackInfo extends CallbackInfo {

    public AsyncCallbackInfo(String client, Object callback, EventDataFilter dataFilter) {
        super(client, callback, dataFilter);
    }
}
