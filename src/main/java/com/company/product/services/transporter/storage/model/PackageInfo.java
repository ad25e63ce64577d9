/*
 * Describes a package file and the DependencyInfo entries it needs. The constructor is private, so
 * instances come from the three describe factories, which differ only in how the list is supplied;
 * Lombok adds chained setters.
 */
package com.company.product.services.transporter.storage.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Package description entity
 *
 */
@Data
@Accessors(chain = true)
public class PackageInfo {

    private String fileName;
    private List<DependencyInfo> dependencies;

    public static PackageInfo describe(String fileName, List<DependencyInfo> dependencies) {
        return new PackageInfo(fileName, dependencies);
    }

    public static PackageInfo describe(String fileName, DependencyInfo ... dependencies) {
        // Arrays.asList wraps the varargs array in a fixed-size list, so add or remove on it
        // throws.
        return new PackageInfo(fileName, Arrays.asList(dependencies));
    }

    public static PackageInfo describe(String fileName) {
        // The empty list here is immutable; use setDependencies to give the package dependencies
        // later.
        return new PackageInfo(fileName, Collections.emptyList());
    }

    private PackageInfo(String fileName, List<DependencyInfo> dependencies) {
        this.fileName = fileName;
        this.dependencies = dependencies;
    }

}
