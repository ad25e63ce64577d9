package com.company.product.api.services.msptenantdata.tenantagenda.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * What the MSP console asks a tenant for: agenda entries updated since the last collection, at most limit of them.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TenantAgendaCollectRequest {

    private DateTime lastUpdated;
    private String lastVid;
    private int limit;
    private long totalRecords;
    private boolean enabledDebugMode;
}
