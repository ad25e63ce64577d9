/*
 * Holds one batch of events collected from a tenant, along with the batch limit used to read it,
 * and reports sizes to the collection framework. The new record count is the list size (0 when the
 * list is null), the current batch limit is that limit, and the total collect limit is ten
 * batches.
 */
package com.company.product.services.msptenantdata.tenantevent.core.call;

import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedMultiple;

import java.util.List;

import lombok.Getter;

/**
 * A batch of events collected from a tenant.
 */
@Getter
public class TenantEventsCollectedData implements TenantDataCollectedMultiple {

    private final List<TenantEventDto> events;
    private final int limit;

    public TenantEventsCollectedData(List<TenantEventDto> events, int limit) {
        this.events = events;
        this.limit = limit;
    }

    @Override
    public int getNewRecordSize() {
        return events == null ? 0 : events.size();
    }

    @Override
    public int getTotalLimitCollect() {
        // Ten batches per collection: for example, a limit of 500 gives a total of 5000.
        return limit * 10;
    }

    @Override
    public int getCurrentBatchLimit() {
        return limit;
    }

    @Override
    public String toString() {
        return "TenantEventsCollectedData{newRecordSize=" + getNewRecordSize() + ", limit=" + limit + "}";
    }
}
