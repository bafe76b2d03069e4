/*
 * Mutable parameter description for an Oracle dependency command: direction, Oracle type and
 * value. It is built with the default constructor, and every field is null until its setter runs.
 */
package com.quavora.ncache.runtime.dependencies;

/** A parameter of an Oracle dependency command. */
public class OracleCmdParams {

    private OracleParameterDirection direction;
    private OracleCmdParamsType type;
    private Object value;

    public OracleParameterDirection getDirection() {
        return direction;
    }

    public void setDirection(OracleParameterDirection value) {
        direction = value;
    }

    public OracleCmdParamsType getType() {
        return type;
    }

    public void setType(OracleCmdParamsType value) {
        type = value;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The value is untyped and not checked against the declared type.
     */
    public void setValue(Object value) {
        this.value = value;
    }
}
