/*
 * Pairs a disk mount result with the script execution result, built through chained Lombok
 * setters.
 */
package com.company.product.services.rts.rts.core.call;

import com.company.product.services.rts.util.ExecuteScriptResponse;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ScanServerDiskMountResponse {

    private DiskMountResponse diskMountResponse;
    private ExecuteScriptResponse executeScriptResponse;
}
