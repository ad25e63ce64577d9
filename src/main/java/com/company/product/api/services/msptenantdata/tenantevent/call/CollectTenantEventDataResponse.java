package com.company.product.api.services.msptenantdata.tenantevent.call;

import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A batch of a tenant's events (updated since the time asked for, oldest first) and the batch
 * size asked for.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CollectTenantEventDataResponse {

    private List<TenantEventDto> events;
    private int limit;
}
