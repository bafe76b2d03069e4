/*
 * Describes an Oracle query dependency: connection string, command text, how the text is read, and
 * named parameters. All four are final and set once by the constructor.
 */
package com.quavora.ncache.runtime.dependencies;

import java.util.Map;

/** Makes an item depend on the result of an Oracle command. */
public class OracleCacheDependency extends CacheDependency {

    private final String connectionString;
    private final String commandText;
    private final OracleCommandType commandType;
    private final Map<String, OracleCmdParams> commandParams;

    public OracleCacheDependency(String connectionString, String commandText, OracleCommandType commandType, Map<String, OracleCmdParams> commandParams) {
        this.connectionString = connectionString;
        this.commandText = commandText;
        this.commandType = commandType;
        // The map is stored by reference, so later changes to it by the caller show in this
        // dependency; null is accepted too.
        this.commandParams = commandParams;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public String getCommandText() {
        return commandText;
    }

    public OracleCommandType getCommandType() {
        return commandType;
    }

    public Map<String, OracleCmdParams> getCommandParams() {
        return commandParams;
    }
}
