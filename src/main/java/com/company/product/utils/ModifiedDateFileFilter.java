package com.company.product.utils;

import org.joda.time.DateTime;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files last modified within a time range (both ends included; a null end is open).
 * Folders are not accepted.
 */
public class ModifiedDateFileFilter implements FileFilter {

    private final DateTime from;
    private final DateTime to;

    public ModifiedDateFileFilter(DateTime from, DateTime to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public boolean accept(File file) {
        if (!file.isFile()) {
            return false;
        }
        long modified = file.lastModified();
        return (from == null || modified >= from.getMillis()) && (to == null || modified <= to.getMillis());
    }
}
