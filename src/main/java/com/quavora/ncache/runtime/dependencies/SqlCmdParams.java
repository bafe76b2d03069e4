/*
 * Holds the settings of one SQL dependency command parameter as plain mutable fields. Each field
 * has a getter and setter pair that stores or returns the value as given, with no checks or
 * conversion. Nothing is set at construction, so object fields start null, numbers 0 and flags
 * false until a setter runs.
 */
package com.quavora.ncache.runtime.dependencies;

/** A parameter of a SQL dependency command. */
public class SqlCmdParams {

    /**
     * Null until set; the type of this parameter as a CmdParamsType.
     */
    private CmdParamsType cmdParamsType;
    private SqlParamDirection sqlParameterDirection;
    /**
     * The value is held as the Object passed in, next to sqlValue, and each is set only through
     * its own setter.
     */
    private Object value;
    private int size;
    private boolean isNullable;
    private int localeId;
    private int offset;
    /**
     * Precision and scale are bytes, so each holds only -128 to 127, and a wider number has to be
     * narrowed by the caller before setprecision or setScale.
     */
    private byte precision;
    private byte scale;
    private String sourceColumn;
    private boolean sourceColumnNullMapping;
    private Object sqlValue;
    private String typeName;
    private String udtTypeName;
    /**
     * Row version and compare options are enum references that stay null unless set, so readers
     * must allow for null.
     */
    private SqlDataRowVersion sourceVersion;
    private SqlCmpOptions compareInfo;

    public CmdParamsType getCmdParamsType() {
        return cmdParamsType;
    }

    public void setCmdParamsType(CmdParamsType value) {
        cmdParamsType = value;
    }

    public SqlParamDirection getSqlParameterDirection() {
        return sqlParameterDirection;
    }

    public void setSqlParameterDirection(SqlParamDirection value) {
        sqlParameterDirection = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int value) {
        size = value;
    }

    public boolean getIsNullable() {
        return isNullable;
    }

    public void setIsNullable(boolean value) {
        isNullable = value;
    }

    public int getLocaleId() {
        return localeId;
    }

    public void setLocaleId(int value) {
        localeId = value;
    }

    /**
     * The offset accessors and setprecision keep lowercase spellings (getoffset, setoffset,
     * setprecision) while getPrecision is mixed case, so callers must use these exact names.
     */
    public int getoffset() {
        return offset;
    }

    public void setoffset(int value) {
        offset = value;
    }

    public byte getPrecision() {
        return precision;
    }

    public void setprecision(byte value) {
        precision = value;
    }

    public byte getScale() {
        return scale;
    }

    public void setScale(byte value) {
        scale = value;
    }

    public String getSourceColumn() {
        return sourceColumn;
    }

    public void setSourceColumn(String value) {
        sourceColumn = value;
    }

    public boolean getSourceColumnNullMapping() {
        return sourceColumnNullMapping;
    }

    public void setSourceColumnNullMapping(boolean value) {
        sourceColumnNullMapping = value;
    }

    public Object getSqlValue() {
        return sqlValue;
    }

    public void setSqlValue(Object value) {
        sqlValue = value;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String value) {
        typeName = value;
    }

    public String getUdtTypeName() {
        return udtTypeName;
    }

    public void setUdtTypeName(String value) {
        udtTypeName = value;
    }

    public SqlDataRowVersion getSourceVersion() {
        return sourceVersion;
    }

    public void setSourceVersion(SqlDataRowVersion value) {
        sourceVersion = value;
    }

    public SqlCmpOptions getCompareInfo() {
        return compareInfo;
    }

    public void setCompareInfo(SqlCmpOptions value) {
        compareInfo = value;
    }
}
