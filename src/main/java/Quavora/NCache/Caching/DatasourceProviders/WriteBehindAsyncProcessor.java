package Quavora.NCache.Caching.DatasourceProviders;

/**
 * Write-behind queue; here only the states of its tasks.
 */
public class WriteBehindAsyncProcessor {

    public enum TaskState {
        Wait,
        Execute
    }
}
