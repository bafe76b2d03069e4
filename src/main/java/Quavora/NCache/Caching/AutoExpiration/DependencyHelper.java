package Quavora.NCache.Caching.AutoExpiration;

import com.quavora.ncache.runtime.dependencies.CacheDependency;
import com.quavora.ncache.runtime.util.TimeSpan;

import java.util.Date;

public class DependencyHelper {

    /**
     * A hint holding the three parts, or null when all three are null.
     */
    public static ExpirationHint GetExpirationHint(CacheDependency dependency, Date absoluteExpiration, TimeSpan slidingExpiration) {
        if (dependency == null && absoluteExpiration == null && slidingExpiration == null) {
            return null;
        }
        return new ExpirationHint(absoluteExpiration, slidingExpiration, dependency);
    }
}
