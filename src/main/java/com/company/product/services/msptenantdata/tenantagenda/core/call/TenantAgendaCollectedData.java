/*
 * Carries one agenda collect result: the new agenda records, the collect limit and the agendas
 * marked as deletable. It answers the TenantDataCollectedMultiple queries for record count, limits
 * and a printable dump of the records.
 */
package com.company.product.services.msptenantdata.tenantagenda.core.call;

import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedMultiple;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * The info about the collected data
 */
@Getter

public class TenantAgendaCollectedData implements TenantDataCollectedMultiple {

    private List<TenantAgendaCollectInfo> tenantAgendaCollectList = new ArrayList<>(0);
    private int limit;
    private List<TenantAgendaDeletableInfo> tenantAgendaDeletableInfoList;

    public TenantAgendaCollectedData(List<TenantAgendaCollectInfo> tenantAgendaCollectList, int limit, List<TenantAgendaDeletableInfo> tenantAgendaDeletableInfoList) {
        this.tenantAgendaCollectList = tenantAgendaCollectList;
        this.limit = limit;
        this.tenantAgendaDeletableInfoList = tenantAgendaDeletableInfoList;
    }

    @Override
    public int getNewRecordSize() {
        // A null list counts as zero records, and three collected agendas give 3.
        return tenantAgendaCollectList != null ? tenantAgendaCollectList.size() : 0;
    }

    /**
     * The limit to collect from the tenant
     */
    @Override
    public int getTotalLimitCollect() {
        // The total limit and the batch limit both return this same field, so they are always
        // equal for agenda data.
        return limit;
    }

    /**
     * The limit to collect from the current tenant
     */
    @Override
    public int getCurrentBatchLimit() {
        return limit;
    }

    @Override
    public String toString() {
        // Prints only the count and the limit; dumpData gives the full record list.
        return "TenantAgendaCollectedData{" +
                "newRecordSize=" + getNewRecordSize() +
                ", limit=" + limit +
                '}';
    }

    @Override
    public String dumpData() {
        // A null list dumps as an empty string instead of failing.
        return tenantAgendaCollectList == null ? "" : CollectionUtils.toPrettyString(tenantAgendaCollectList);
    }
}
