package com.company.product.api.services.msptenantdata.tenantagenda;

import com.company.product.api.services.msptenantdata.tenantagenda.call.CollectTenantAgendaDataResponse;
import com.company.product.api.services.msptenantdata.tenantagenda.call.TenantAgendaCollectRequest;

/**
 * What a (remote) tenant answers when the MSP console collects its agenda.
 */
public interface TenantAgendaManagement {

    CollectTenantAgendaDataResponse collectTenantAgendaData(TenantAgendaCollectRequest request) throws Exception;
}
