package Quavora.NCache.Common;

import Quavora.NCache.Caching.AutoExpiration.ExpirationHint;

public class ConvHelper {

    /**
     * The time-based part of a hint (absolute and sliding time, no dependency); null when it has neither.
     */
    public static ExpirationHint convertExpirationHint(ExpirationHint hint) {
        if (hint == null || (hint.getAbsoluteTime() == null && hint.getSlidingTime() == null)) {
            return null;
        }
        return new ExpirationHint(hint.getAbsoluteTime(), hint.getSlidingTime(), null);
    }
}
