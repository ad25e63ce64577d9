/*
 * Returns the result of a file collection as an array of holders. Each holder pairs a transporter
 * id and name with one collected file.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.annotations.N;

import java.io.File;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class CollectTransporterFilesResponse {
    /**
     * The getter hands back this same array reference. Its length is the number of collected
     * entries.
     */
    private final CollectedFileHolder[] collectedFiles;

    public static class CollectedFileHolder {
        private Long transporterId;
        private String transporterName;
        private File file;

        /**
         * The file parameter carries the N annotation. The constructor stores all three values
         * without any checks.
         */
        public CollectedFileHolder(Long transporterId, String transporterName, @N File file) {
            this.transporterId = transporterId;
            this.transporterName = transporterName;
            this.file = file;
        }

        public Long getTransporterId() {
            return transporterId;
        }

        public String getTransporterName() {
            return transporterName;
        }

        public File getFile() {
            return file;
        }
    }
}
