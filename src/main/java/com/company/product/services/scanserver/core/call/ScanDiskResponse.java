/*
 * Extends a recovery response with a disk scan outcome: backup and job object identifiers, scan
 * log text, antivirus name, result type, a timeout flag and a disks map. The nested ScanLog groups
 * one server's scan details; its infected-file list starts empty rather than null, so entries can
 * be added at once.
 */
package com.company.product.services.scanserver.core.call;

import com.company.product.services.rts.rts.core.call.RecoveryResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
@ToString
public class ScanDiskResponse extends RecoveryResponse {
    private String backupName;
    private String jobObjectVid;
    private String scanLog;
    private String avName;
    private boolean targetHostIsScanServer;
    private SCAN_RESULT_TYPE type;
    /**
     * Lombok drops the is prefix for this boolean, so its accessors are isTimeout() and
     * setTimeout().
     */
    private boolean isTimeout;
    private Map<String, String> disks;

    public enum SCAN_RESULT_TYPE {
        SUCCESS, INFECTED, WARNING, ERROR
    }

    @Setter
    @Getter
    @Accessors(chain = true)
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ScanLog {
        private String scanServerName;
        private String antivirusName;
        private String detail;
        private String scanLogPath;
        private List<String> infectedFiles = new ArrayList<String>();
    }

}
