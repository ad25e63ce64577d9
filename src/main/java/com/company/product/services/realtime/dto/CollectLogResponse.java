/*
 * Holds one entry per contacted host, pairing the host name with its saved log file, which is null
 * when that host's log could not be fetched.
 */
package com.company.product.services.realtime.dto;

import com.company.product.services.core.annotations.N;

import java.io.File;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class CollectLogResponse {
    /**
     * run adds entries into this list in place.
     */
    private final List<CollectedFileHolder> collectedFiles;

    public static class CollectedFileHolder {
        private String host;
        private File file;

        public CollectedFileHolder(String host, @N File file) {
            this.host = host;
            this.file = file;
        }

        public String getHost() {
            return host;
        }

        public File getFile() {
            return file;
        }
    }
}
