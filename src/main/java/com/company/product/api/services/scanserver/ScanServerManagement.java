package com.company.product.api.services.scanserver;

import com.company.product.services.scanserver.core.call.SaveScanServerRequest;
import com.company.product.services.scanserver.core.call.TestAntivirusAvailableRequest;
import com.company.product.services.scanserver.core.call.TestAntivirusAvailableResponse;

import java.util.List;

/**
 * The console's scan servers: the machines whose antivirus scans recovery points before a recovery.
 */
public interface ScanServerManagement {

    /**
     * Stores the scan server (a new one when it has no id) and returns its id.
     */
    Long saveScanServer(SaveScanServerRequest request) throws ScanServerManagementException;

    List<SaveScanServerRequest> getScanServers() throws ScanServerManagementException;

    void removeScanServer(Long id) throws ScanServerManagementException;

    /**
     * Whether an antivirus the program knows runs on the scan server, and which.
     */
    TestAntivirusAvailableResponse testAntivirusAvailable(TestAntivirusAvailableRequest request) throws ScanServerManagementException;
}
