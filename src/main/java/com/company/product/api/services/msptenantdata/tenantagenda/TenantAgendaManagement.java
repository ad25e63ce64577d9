package com.company.product.api.services.msptenantdata.tenantagenda;

import com.company.product.api.services.msptenantdata.tenantagenda.call.CollectTenantAgendaDataResponse;
import com.company.product.api.services.msptenantdata.tenantagenda.call.TenantAgendaCollectRequest;
import com.company.product.api.services.msptenantdata.tenantagenda.dto.TenantCalendarEventDto;

import java.util.List;

/**
 * What a (remote) tenant answers when the MSP console collects its agenda, and the MSP console's
 * agenda of its tenants.
 */
public interface TenantAgendaManagement {

    CollectTenantAgendaDataResponse collectTenantAgendaData(TenantAgendaCollectRequest request) throws Exception;

    /**
     * The tenants' planned runs between start and end (milliseconds since the epoch).
     */
    List<TenantCalendarEventDto> getTenantAgenda(long start, long end) throws Exception;
}
