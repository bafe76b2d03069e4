package Quavora.NCache.Caching;

import java.util.HashMap;

/**
 * Values that travel with one cache operation, by field name.
 */
public class OperationContext {

    private final HashMap<OperationContextFieldName, Object> _fieldValueTable = new HashMap<OperationContextFieldName, Object>();

    public OperationContext() {
    }

    public OperationContext(OperationContextFieldName fieldName, Object fieldValue) {
        Add(fieldName, fieldValue);
    }

    /**
     * Sets the value of a field, replacing any earlier one; null is kept as a value.
     */
    public final void Add(OperationContextFieldName fieldName, Object fieldValue) {
        _fieldValueTable.put(fieldName, fieldValue);
    }

    public final boolean Contains(OperationContextFieldName fieldName) {
        return _fieldValueTable.containsKey(fieldName);
    }

    public final Object GetValueByField(OperationContextFieldName fieldName) {
        return _fieldValueTable.get(fieldName);
    }
}
