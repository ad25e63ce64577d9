package com.company.product.api.services.msptenantdata.tenantevent.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * An event shown in the MSP console's event list: an event of the console itself or one collected
 * from a tenant, with the tenant it came from. Type, severity and source are the event's codes;
 * added and updated are millis.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TenantEventDto {

    private Long id;
    private Long eventId;
    private String eventName;
    private Integer type;
    private Integer severity;
    private Integer source;
    private Boolean dismissible;
    private Long added;
    private Long updated;
    private Long tenantId;
    private String tenantName;
    private Long initiatedById;
    private String title;
    private String description;
    private String uuid;
    private Boolean dismissed;
    private String tenantConnectionType;
    private Boolean isEnabled;
    private String tenantState;
}
