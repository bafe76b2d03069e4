package Quavora.NCache.Caching;

import Quavora.NCache.Common.BitSet;

import com.quavora.ncache.common.caching.EntryType;

/**
 * What a bulk Get returns per key: the value with its flags and entry type.
 */
public class CompressedValueEntry {

    private Object _value;
    private BitSet _flag;
    private EntryType _type;

    public CompressedValueEntry() {
    }

    public final Object getValue() {
        return _value;
    }

    public final void setValue(Object value) {
        _value = value;
    }

    public final BitSet getFlag() {
        return _flag;
    }

    public final void setFlag(BitSet value) {
        _flag = value;
    }

    public final EntryType getType() {
        return _type;
    }

    public final void setType(EntryType value) {
        _type = value;
    }
}
