package Quavora.NCache.Caching.AutoExpiration;

import com.quavora.ncache.runtime.dependencies.CacheDependency;
import com.quavora.ncache.runtime.util.TimeSpan;

import java.util.Date;

/**
 * When an item expires: an absolute time and/or a sliding time, plus a dependency. Any part may be null.
 */
public class ExpirationHint {

    private final Date _absoluteTime;
    private final TimeSpan _slidingTime;
    private final CacheDependency _dependency;
    private int _bits;

    public ExpirationHint(Date absoluteTime, TimeSpan slidingTime, CacheDependency dependency) {
        _absoluteTime = absoluteTime;
        _slidingTime = slidingTime;
        _dependency = dependency;
    }

    public final Date getAbsoluteTime() {
        return _absoluteTime;
    }

    public final TimeSpan getSlidingTime() {
        return _slidingTime;
    }

    public final CacheDependency getDependency() {
        return _dependency;
    }

    /**
     * Sets the bits of the mask (2 marks the item for resync on expiration).
     */
    public final void SetBit(int bit) {
        _bits |= bit;
    }

    public final boolean IsBitSet(int bit) {
        return (_bits & bit) == bit;
    }
}
