/*
 * Pairs a value with the callbacks registered on it: lists of update and remove listeners, plus
 * one write-behind completion callback. DatasourceMgr.ToProviderItem unwraps the value, so
 * providers see the inner value rather than this wrapper.
 */
package Quavora.NCache.Caching;

import java.util.ArrayList;
import java.util.List;

/**
 * A cache value wrapped with the callbacks its caller registered.
 */
public class CallbackEntry {

    private Object _value;
    /**
     * The lists are final and the getters return them directly, so callers add or remove listeners
     * on these same lists.
     */
    private final List<CallbackInfo> _itemUpdateListener = new ArrayList<CallbackInfo>();
    private final List<CallbackInfo> _itemRemoveListener = new ArrayList<CallbackInfo>();
    private AsyncCallbackInfo _writeBehindOperationCompletedCallback;

    /**
     * Any callback may be null; a null listener leaves its list empty.
     */
    public CallbackEntry(Object value, CallbackInfo updateCallback, CallbackInfo removeCallback, AsyncCallbackInfo writeBehindCallback) {
        _value = value;
        if (updateCallback != null) {
            _itemUpdateListener.add(updateCallback);
        }
        if (removeCallback != null) {
            _itemRemoveListener.add(removeCallback);
        }
        // Stored as given, null included.
        _writeBehindOperationCompletedCallback = writeBehindCallback;
    }

    public final Object getValue() {
        return _value;
    }

    public final List<CallbackInfo> getItemUpdateCallbackListener() {
        return _itemUpdateListener;
    }

    public final List<CallbackInfo> getItemRemoveCallbackListener() {
        return _itemRemoveListener;
    }

    public final AsyncCallbackInfo getWriteBehindOperationCompletedCallback() {
        return _writeBehindOperationCompletedCallback;
    }
}
