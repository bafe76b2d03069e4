/*
 * Groups several dependencies into one so they can be attached as a single dependency.
 */
package com.quavora.ncache.runtime.dependencies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Several dependencies held as one. */
public class AggregateCacheDependency extends CacheDependency {

    private final List<CacheDependency> dependencies = new ArrayList<>();

    public void add(CacheDependency... dependencies) {
        // Appends in argument order; duplicates are kept, and getDependencies returns this same
        // list.
        this.dependencies.addAll(Arrays.asList(dependencies));
    }

    public List<CacheDependency> getDependencies() {
        return dependencies;
    }
}
