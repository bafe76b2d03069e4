package com.quavora.ncache.runtime.util;

import java.util.Date;

/** Date constants. */
public final class NCDateTime {

    /** Means "no absolute expiration". */
    public static final Date MaxValue = new Date(Long.MAX_VALUE);

    private NCDateTime() {
    }
}
