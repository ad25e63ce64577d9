package com.company.product.services.deploy.core.model;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A file installed before the package (e.g. a runtime), the installer exit codes that count as success, and
 * whether the package may be installed when it fails.
 */
@Getter
@AllArgsConstructor
public class Dependency {

    private final File file;
    private final int[] successOn;
    private final boolean optional;

    public boolean isSuccess(int exitCode) {
        if (successOn == null || successOn.length == 0) {
            return exitCode == 0;
        }
        for (int code : successOn) {
            if (code == exitCode) {
                return true;
            }
        }
        return false;
    }
}
