/*
 * Describes a SQL Server query dependency with the same shape as the Oracle one: connection
 * string, command text, command type and named parameters, all final.
 * DependencyType.getDependencyTypeInfo gives it code 3.
 */
package com.quavora.ncache.runtime.dependencies;

import java.util.Map;

/** Makes an item depend on the result of a SQL Server command. */
public class SqlCacheDependency extends CacheDependency {

    private final String connectionString;
    private final String commandText;
    private final SqlCommandType commandType;
    private final Map<String, SqlCmdParams> commandParams;

    public SqlCacheDependency(String connectionString, String commandText, SqlCommandType commandType, Map<String, SqlCmdParams> commandParams) {
        this.connectionString = connectionString;
        this.commandText = commandText;
        this.commandType = commandType;
        // The parameter map is kept by reference, so the caller's later changes to it show here.
        this.commandParams = commandParams;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public String getCommandText() {
        return commandText;
    }

    public SqlCommandType getCommandType() {
        return commandType;
    }

    public Map<String, SqlCmdParams> getCommandParams() {
        return commandParams;
    }
}
