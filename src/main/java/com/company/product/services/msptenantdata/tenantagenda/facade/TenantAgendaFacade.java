/*
 * Exposes two remoting methods. collectTenantAgendaData reads an agenda batch through
 * CollectTenantAgendaDataService and turns its entries, and its list of existing entries, into
 * DTOs that carry enum values as their names. getTenantAgenda is secured by
 * PERMISSION_VIEW_TENANTS. It expands the stored agenda for a time window through
 * TenantAgendaService and flattens each event to the tenant's uuid and name plus epoch-millisecond
 * times.
 */
package com.company.product.services.msptenantdata.tenantagenda.facade;

import com.company.product.api.services.msptenantdata.tenantagenda.TenantAgendaManagement;
import com.company.product.api.services.msptenantdata.tenantagenda.call.CollectTenantAgendaDataResponse;
import com.company.product.api.services.msptenantdata.tenantagenda.call.TenantAgendaCollectRequest;
import com.company.product.api.services.msptenantdata.tenantagenda.dto.TenantAgendaCollectInfoDto;
import com.company.product.api.services.msptenantdata.tenantagenda.dto.TenantAgendaDeletableDto;
import com.company.product.api.services.msptenantdata.tenantagenda.dto.TenantCalendarEventDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.msptenantdata.tenantagenda.core.TenantAgendaService;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaCollectInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaCollectedData;
import com.company.product.services.msptenantdata.tenantagenda.core.operation.CollectTenantAgendaDataService;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Answers the MSP console's collection of this installation's agenda (called over the link to
 * the console), and shows the MSP console the agenda collected from its tenants. Enum values
 * travel by name.
 */
@Service
@RemotingApiAction(TenantAgendaManagement.class)
public class TenantAgendaFacade implements TenantAgendaManagement {

    @Autowired
    private CollectTenantAgendaDataService collectTenantAgendaDataService;

    @Autowired
    private TenantAgendaService tenantAgendaService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public CollectTenantAgendaDataResponse collectTenantAgendaData(TenantAgendaCollectRequest request) throws Exception {
        // A null request is replaced by a new TenantAgendaCollectRequest, so read applies its own
        // fallbacks for limit and last update instead of failing.
        TenantAgendaCollectedData data = collectTenantAgendaDataService.read(request == null ? new TenantAgendaCollectRequest() : request);
        // Sends back the limit that read actually applied, which is the configured one when the
        // request gave none. The batch itself can exceed it when entries share an update time.
        return new CollectTenantAgendaDataResponse()
                .setLimit(data.getLimit())
                .setTenantAgendaCollectInfoDtoList(data.getTenantAgendaCollectList().stream().map(TenantAgendaFacade::toDto).collect(Collectors.toList()))
                .setAgendaDeletableDtoList(data.getTenantAgendaDeletableInfoList().stream().map(info -> new TenantAgendaDeletableDto()
                        .setVid(info.getVid())
                        .setJobSchId(info.getJobSchId())
                        .setType(name(info.getType()))
                        .setRepoMaintenanceType(name(info.getRepoMaintenanceType()))
                        .setIdItemExecution(info.getIdItemExecution())).collect(Collectors.toList()));
    }

    /**
     * The remoting annotation accepts calls from the master tenant and refuses calls from tenants.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_TENANTS")
    public List<TenantCalendarEventDto> getTenantAgenda(long start, long end) throws Exception {
        // start and end are epoch milliseconds read as UTC instants, so start 0 is
        // 1970-01-01T00:00Z, and runs exactly at either bound are included. A null event end stays
        // null instead of becoming 0.
        return tenantAgendaService.getTenantCalendarEvents(new DateTime(start, DateTimeZone.UTC), new DateTime(end, DateTimeZone.UTC))
                .stream().map(event -> (TenantCalendarEventDto) new TenantCalendarEventDto()
                        .setTenantUuid(event.getTenant().getUuid())
                        .setTenantName(event.getTenant().getName())
                        .setType(event.getType())
                        .setItemVid(event.getItemVid())
                        .setItemName(event.getItemName())
                        .setScheduleName(event.getScheduleName())
                        .setStart(event.getStart().getMillis())
                        .setEnd(event.getEnd() == null ? null : event.getEnd().getMillis()))
                .collect(Collectors.toList());
    }

    /**
     * Copies the values of the same name; the enum values are copied by name.
     */
    static TenantAgendaCollectInfoDto toDto(TenantAgendaCollectInfo info) {
        // Spring's copyProperties copies only same-named properties whose types are assignable, so
        // the enum-to-String fields are filled by the explicit setters below.
        TenantAgendaCollectInfoDto dto = new TenantAgendaCollectInfoDto();
        BeanUtils.copyProperties(info, dto);
        return dto.setType(name(info.getType()))
                .setSchRepoMaintenanceType(name(info.getSchRepoMaintenanceType()))
                .setSchType(name(info.getSchType()))
                .setSchEveryType(name(info.getSchEveryType()))
                .setSchTriggerRunType(name(info.getSchTriggerRunType()))
                .setSchTriggerEvents(info.getSchTriggerEvents() == null ? null : Arrays.stream(info.getSchTriggerEvents()).map(Enum::name).toArray(String[]::new))
                .setSchMonthlyEveryType(name(info.getSchMonthlyEveryType()))
                .setJobType(name(info.getJobType()))
                .setJobSchRetentionType(name(info.getJobSchRetentionType()))
                .setJobSchNextTriggeredRunType(name(info.getJobSchNextTriggeredRunType()))
                .setJobSchCustomKeepSavepointType(name(info.getJobSchCustomKeepSavepointType()));
    }

    /**
     * Keeps null as null, so an absent enum value travels as absent instead of raising an error on
     * name().
     */
    private static String name(Enum<?> value) {
        return value == null ? null : value.name();
    }
}
