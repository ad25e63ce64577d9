/*
 * Holds one dependency entry: a file name, the successOn int array and an optional flag. The
 * constructor is private, so instances come only from dependsOn, while Lombok adds chained
 * setters.
 */
package com.company.product.services.transporter.storage.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DependencyInfo {

    private String fileName;

    private int[] successOn;

    private boolean optional;

    public static DependencyInfo dependsOn(String fileName, int[] successOn, boolean optional) {
        return new DependencyInfo(fileName, successOn, optional);
    }

    private DependencyInfo(String fileName, int[] successOn, boolean optional) {
        this.fileName = fileName;
        // The array reference is kept as passed, so later caller changes show here.
        this.successOn = successOn;
        this.optional = optional;
    }

}
