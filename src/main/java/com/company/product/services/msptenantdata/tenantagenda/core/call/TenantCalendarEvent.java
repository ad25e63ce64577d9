/*
 * Extends CalendarEvent with the Tenant it was collected from; the chained setters return the
 * event, so the tenant can be set inline.
 */
package com.company.product.services.msptenantdata.tenantagenda.core.call;

import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The collected calendar info from a specific tenant
 */
@Setter
@Getter
@Accessors(chain = true)

public class TenantCalendarEvent extends CalendarEvent {
    private Tenant tenant;
}
