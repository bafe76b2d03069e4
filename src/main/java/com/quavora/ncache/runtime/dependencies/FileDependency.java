package com.quavora.ncache.runtime.dependencies;

import java.util.Date;
import java.util.List;

/** Makes an item depend on files. */
public class FileDependency extends CacheDependency {

    private final List<String> fileNames;
    private final Date startAfter;

    public FileDependency(List<String> fileNames, Date startAfter) {
        this.fileNames = fileNames;
        this.startAfter = startAfter;
    }

    public List<String> getFileNames() {
        return fileNames;
    }

    /** Milliseconds of the start date, 0 when there is none. */
    public long getStartAfterTicks() {
        return startAfter != null ? startAfter.getTime() : 0;
    }
}
