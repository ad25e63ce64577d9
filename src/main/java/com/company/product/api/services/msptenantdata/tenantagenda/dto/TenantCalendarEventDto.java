package com.company.product.api.services.msptenantdata.tenantagenda.dto;

import com.company.product.api.services.calendar.dto.CalendarEventDto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One entry of the MSP console's agenda: a calendar entry collected from a tenant, with the tenant
 * it was collected from.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class TenantCalendarEventDto extends CalendarEventDto {

    private String tenantUuid;
    private String tenantName;
}
