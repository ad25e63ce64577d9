package com.company.product.api.services.msptenantdata.tenantagenda.call;

import com.company.product.api.services.msptenantdata.tenantagenda.dto.TenantAgendaCollectInfoDto;
import com.company.product.api.services.msptenantdata.tenantagenda.dto.TenantAgendaDeletableDto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A batch of agenda entries of a tenant and the entries that still exist.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CollectTenantAgendaDataResponse {

    private List<TenantAgendaCollectInfoDto> tenantAgendaCollectInfoDtoList;
    private int limit;
    private List<TenantAgendaDeletableDto> agendaDeletableDtoList;
}
