/*
 * Holds a fetched package file and its dependency files, and is built only through all-argument
 * constructors that take their arguments in field order.
 */
package com.company.product.services.transporter.storage.call;

import java.io.File;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@Data
@Setter
@Getter
@Accessors(chain = true)
public class GetPackageResponse {
    private File packageFile;
    private List<Dependency> dependencies;

    @AllArgsConstructor
    @Data
    @Setter
    @Getter
    @Accessors(chain = true)
    public static class Dependency {
        private File file;
        /**
         * The generated equals and hashCode compare this array by its contents, not by identity.
         */
        private int[] successOn;
        private boolean optional;
    }
}
