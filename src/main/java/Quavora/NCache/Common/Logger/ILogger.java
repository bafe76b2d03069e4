/*
 * Logging contract: plain info, module-tagged errors and critical messages.
 */
package Quavora.NCache.Common.Logger;

/** The cache's log. */
public interface ILogger {

    void Info(String message);

    void Error(String module, String message);

    void CriticalInfo(String message);
}
