/*
 * Collects a tenant's agenda data for the tenant data collect framework. Both collect paths start
 * from the stored last-updated request, or a new one when none exists. They then set the current
 * limit, the tenant's stored agenda count and the debug flag on it. A local tenant is collected
 * directly through the collect service. A remote tenant is reached through the MSP preload
 * service, and its response is mapped into model objects by the shared converter. Saving is handed
 * off whole to the save service.
 */
package com.company.product.services.msptenantdata.tenantagenda.core.operation;

import com.company.product.api.services.msptenantdata.tenantagenda.TenantAgendaManagement;
import com.company.product.api.services.msptenantdata.tenantagenda.call.CollectTenantAgendaDataResponse;
import com.company.product.api.services.msptenantdata.tenantagenda.call.TenantAgendaCollectRequest;
import com.company.product.api.services.msptenantdata.tenantagenda.dto.TenantAgendaCollectInfoDto;
import com.company.product.api.services.msptenantdata.tenantagenda.dto.TenantAgendaDeletableDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msptenantdata.core.integration.CollectTenantDataOperationIntegration;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.tenantagenda.core.TenantAgendaService;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaCollectInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaCollectedData;
import com.company.product.services.msptenantdata.tenantagenda.core.call.TenantAgendaDeletableInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.model.TenantAgenda;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Collect data
 */
@Component(CollectTenantAgendaDataOperation.BEAN_NAME)
@Scope("prototype")
public class CollectTenantAgendaDataOperation implements CollectTenantDataOperationIntegration {
    /**
     * Used as the Spring component name; with prototype scope, each lookup by this name yields a
     * new instance.
     */
    public static final String BEAN_NAME = "CollectTenantAgendaDataOperation";

    @Autowired
    @Qualifier("AlerterMtDataCollect")
    protected Alerter alerter;

    /**
     * Used only by the remote path, to fetch the agenda data from the tenant.
     */
    @Autowired
    private MspPreLoadService mspPreLoadService;

    /**
     * Supplies the last-updated request and the configured limit, and runs the local collect.
     */
    @Autowired
    private CollectTenantAgendaDataService collectTenantAgendaDataService;

    @Autowired
    private SaveCollectedTenantAgendaDataService saveCollectedTenantAgendaDataService;
    /**
     * Gives the number of agendas stored for the tenant, sent as the request's total records.
     */
    @Autowired
    private TenantAgendaService tenantAgendaService;

    /**
     * Read only by the remote path, for its wait-time setting.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Builds the request in the master context, fills in the current values, then runs the collect
     * locally.
     */
    @Override
    public TenantDataCollectResponse collectLocalTenant(TenantDataCollectRequest request) {

        try {
            // The console's store is read from the master context, the agenda from the tenant's.
            TenantAgendaCollectRequest collectInfoRequest = new RunAsClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    // The generic execute needs an unchecked cast; T is inferred from the
                    // assignment as TenantAgendaCollectRequest.
                    return (T) collectTenantAgendaDataService.getLatestUpdated(request.getTenantId());
                }
            }.runAsMasterSystem();
            // A null result means nothing is stored yet, so a default request is created and the
            // setters below always have a target.
            if (collectInfoRequest == null) {
                collectInfoRequest = new TenantAgendaCollectRequest();
            }
            // These three values are overwritten on every call, so they reflect the current
            // settings and counts rather than whatever was stored.
            collectInfoRequest.setLimit(collectTenantAgendaDataService.getTenantDataCollectAgendaLimit());
            collectInfoRequest.setTotalRecords(tenantAgendaService.getTotalTenantAgendasByTenant(request.getTenantId()));
            collectInfoRequest.setEnabledDebugMode(request.getTenantDataCollectInfo().isEnabledDebugMode());
            return collectTenantAgendaDataService.collect(collectInfoRequest);
        } catch (Throwable t) {
            return TenantDataCollectResponse.failedWithException(t);
        }
    }

    @Override
    public TenantDataCollectResponse collectRemoteTenant(TenantDataCollectRequest request) {

        try {
            // Note: The same can be used both for local and remote tenant
            TenantAgendaCollectRequest collectInfoRequest = collectTenantAgendaDataService.getLatestUpdated(request.getTenantId());
            if (collectInfoRequest == null) {
                collectInfoRequest = new TenantAgendaCollectRequest();
            }
            collectInfoRequest.setLimit(collectTenantAgendaDataService.getTenantDataCollectAgendaLimit());
            collectInfoRequest.setTotalRecords(tenantAgendaService.getTotalTenantAgendasByTenant(request.getTenantId()));
            collectInfoRequest.setEnabledDebugMode(request.getTenantDataCollectInfo().isEnabledDebugMode());
            // The management class's simple name and the method name select the remote call. The
            // wait value is 60000 times the configured setting, falling back to the constant, so a
            // setting of 5 gives 300000. The converter maps the remote response into model
            // objects.
            final TenantAgendaCollectedData collectedData = mspPreLoadService.getDataFrom(TenantAgendaManagement.class.getSimpleName(),
                    "collectTenantAgendaData",
                    request.getTenantId(),
                    60000 * settingsService.getIntegerValue("services.mt.data.collect.remote.max.wait.time.config", Integer.valueOf(CommonConstants.TENANT_DATA_COLLECT_REMOTE_MAX_WAIT_TIME)),
                    converter,
                    collectInfoRequest);
            // The converted data is wrapped as a finished response.
            return TenantDataCollectResponse.finish(collectedData);
        } catch (Throwable t) {
            return TenantDataCollectResponse.failedWithException(t);
        }
    }

    @Override
    public TenantDataCollectedSaveResponse save(TenantDataCollectedSaveRequest request) {
        // Unlike the collect paths there is no catch here, so exceptions from the save service
        // reach the caller.
        return saveCollectedTenantAgendaDataService.save(request);
    }

    /**
     * Static and stateless, so all prototype instances share one converter.
     */
    private static final Function<CollectTenantAgendaDataResponse, TenantAgendaCollectedData> converter = new Function<CollectTenantAgendaDataResponse, TenantAgendaCollectedData>() {

        @Override
        public TenantAgendaCollectedData apply(CollectTenantAgendaDataResponse response) {
            return convertToTenantAgendaCollectedData(response.getTenantAgendaCollectInfoDtoList(), response.getLimit(), response.getAgendaDeletableDtoList());
        }

        // Both lists must be non-null, since each is streamed directly; element order is kept in
        // the results.
        private TenantAgendaCollectedData convertToTenantAgendaCollectedData(List<TenantAgendaCollectInfoDto> dtoList, int limit, List<TenantAgendaDeletableDto> agendaShortInfoList) {
            // Copies each DTO field one-to-one into a TenantAgendaCollectInfo through chained
            // setters. Enum-typed fields are converted into the model's enum types with
            // DtoHelperService.convertTo.
            final List<TenantAgendaCollectInfo> resultList = dtoList.stream().map(
                    dto -> new TenantAgendaCollectInfo()
                            .setVid(dto.getVid())
                            .setType(DtoHelperService.convertTo(TenantAgenda.TYPE.class, dto.getType()))
                            .setName(dto.getName())
                            .setCreatedTime(dto.getCreatedTime())
                            .setRunning(dto.getRunning())
                            .setAutoCreatedTime(dto.getAutoCreatedTime())
                            .setAutoTimezoneStr(dto.getAutoTimezoneStr())
                            .setSchUuid(dto.getSchUuid())
                            .setSchSilent(dto.getSchSilent())
                            .setSchCalculateFromNow(dto.getSchCalculateFromNow())
                            .setSchRunNow(dto.getSchRunNow())
                            .setSchRunOnce(dto.getSchRunOnce())
                            .setSchRepoMaintenanceType(DtoHelperService.convertTo(TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE.class, dto.getSchRepoMaintenanceType()))
                            .setSchName(dto.getSchName())
                            .setSchReferenceTime(dto.getSchReferenceTime())
                            .setSchEffectiveDate(dto.getSchEffectiveDate())
                            .setSchType(DtoHelperService.convertTo(ScheduleConstants.ScheduleType.class, dto.getSchType()))
                            .setSchStartTime(dto.getSchStartTime())
                            .setSchEndTime(dto.getSchEndTime())
                            .setSchEveryType(DtoHelperService.convertTo(ScheduleConstants.EveryType.class, dto.getSchEveryType()))
                            .setSchTimezone(dto.getSchTimezone())
                            .setSchEvery(dto.getSchEvery())
                            .setSchTriggerItem(dto.getSchTriggerItem())
                            .setSchTriggerItemSchedule(dto.getSchTriggerItemSchedule())
                            .setSchTriggerRunType(DtoHelperService.convertTo(ScheduleConstants.TriggerRunType.class, dto.getSchTriggerRunType()))
                            .setSchTriggerEvents(DtoHelperService.convertTo(ScheduleConstants.TriggerEvent.class, dto.getSchTriggerEvents()))
                            .setSchMonthlyEveryType(DtoHelperService.convertTo(ScheduleConstants.MonthlyEveryType.class, dto.getSchMonthlyEveryType()))
                            .setSchDayOfWeek(dto.getSchDayOfWeek())
                            .setSchDayOfMonth(dto.getSchDayOfMonth())
                            .setSchMonth(dto.getSchMonth())
                            .setJobId(dto.getJobId())
                            .setJobType(DtoHelperService.convertTo(Job.TYPE.class, dto.getJobType()))
                            .setJobSchId(dto.getJobSchId())
                            .setJobSchEnabled(dto.getJobSchEnabled())
                            .setJobSchRetentionType(DtoHelperService.convertTo(JobScheduleConstants.ScheduleRetentionType.class, dto.getJobSchRetentionType()))
                            .setOn(dto.getOn())
                            .setJobSchNextTriggeredRun(dto.getJobSchNextTriggeredRun())
                            .setJobSchNextTriggeredRunType(DtoHelperService.convertTo(JobExecution.RUN_TYPE.class, dto.getJobSchNextTriggeredRunType()))
                            .setJobSchNextRun(dto.getJobSchNextRun())
                            .setJobSchPreviousNextRun(dto.getJobSchPreviousNextRun())
                            .setJobSchPosition(dto.getJobSchPosition())
                            .setJobSchCustomKeepSavepointCount(dto.getJobSchCustomKeepSavepointCount())
                            .setJobSchCustomKeepSavepointType(DtoHelperService.convertTo(JobScheduleConstants.CustomKeepSavepointType.class, dto.getJobSchCustomKeepSavepointType()))
                            .setJobSchKeepImmutableSavepointCount(dto.getJobSchKeepImmutableSavepointCount())
                            .setJobSchEstimatedMillis(dto.getJobSchEstimatedMillis())
                            .setJobSchJobEnabledForProcessing(dto.getJobSchJobEnabledForProcessing())
                            .setIdItemExecution(dto.getIdItemExecution())
                            .setFinishedExecutionType(dto.getFinishedExecutionType())
                            .setFinishedExecutionTargetVid(dto.getFinishedExecutionTargetVid())
                            .setFinishedExecutionTargetSubVid(dto.getFinishedExecutionTargetSubVid())
                            .setFinishedExecutionTitle(dto.getFinishedExecutionTitle())
                            .setFinishedExecutionState(dto.getFinishedExecutionState())
                            .setFinishedExecutionStarted(dto.getFinishedExecutionStarted())
                            .setFinishedExecutionEnd(dto.getFinishedExecutionEnd())
                            .setLastUpdated(dto.getLastUpdated())
            ).collect(Collectors.toList());

            // Deletable entries are mapped the same way, with the DTO's repo maintenance type
            // becoming the model enum.
            final List<TenantAgendaDeletableInfo> resultShort = agendaShortInfoList.stream().map(
                    shortDto -> new TenantAgendaDeletableInfo()
                            .setVid(shortDto.getVid())
                            .setJobSchId(shortDto.getJobSchId())
                            .setType(DtoHelperService.convertTo(TenantAgenda.TYPE.class, shortDto.getType()))
                            .setRepoMaintenanceType(DtoHelperService.convertTo(TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE.class, shortDto.getRepoMaintenanceType()))
                            .setIdItemExecution(shortDto.getIdItemExecution())
            ).collect(Collectors.toList());

            // The limit passes through unchanged, and the collected data reports it as both its
            // total limit and its batch limit.
            return new TenantAgendaCollectedData(resultList, limit, resultShort);
        }
    };
}
