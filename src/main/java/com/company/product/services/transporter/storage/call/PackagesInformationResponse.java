/*
 * Read-only holder of package metadata: a base path, package names mapped to a version and size,
 * and package ids mapped to names. Lombok adds getters only.
 */
package com.company.product.services.transporter.storage.call;

import java.util.Map;

import lombok.Getter;

@Getter
public class PackagesInformationResponse {
    private String packageBasePath;
    private Map<String, FileInfo> packageNameToInfo;
    private Map<String, String> packageIdToName;

    public PackagesInformationResponse(final String packageBasePath,
                                       final Map<String, FileInfo> packageNameToInfo,
                                       final Map<String, String> packageIdToName) {
        // The maps are stored by reference, not copied, so later changes made by the caller show
        // through the getters.
        this.packageBasePath = packageBasePath;
        this.packageNameToInfo = packageNameToInfo;
        this.packageIdToName = packageIdToName;
    }

    @Getter
    public static class FileInfo {
        private String version;
        private Long size;

        public FileInfo(final String version, final Long size) {
            this.version = version;
            this.size = size;
        }
    }
}
