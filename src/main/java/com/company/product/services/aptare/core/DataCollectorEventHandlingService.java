/*
 * Passes job lifecycle events on to DataCollectorService, gated by a boolean integration flag kept
 * in a TenantLocal. When a normal tenant is enabled, the flag is read from settings as that
 * tenant's system user. When the master tenant is enabled, two unique periodic tasks are queued:
 * one calls updateRunningState every minute, and the other removes old collected data every six
 * hours. Step created and step updated events pass the step id to createOrUpdate, while stopped,
 * failed and succeeded executions pass the execution id to update. A DataCollectorServiceException
 * is reported to the alerter instead of being thrown back to the caller.
 */
package com.company.product.services.aptare.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.executionStep.events.JobExecutionStepCreatedEvent;
import com.company.product.services.job.executionStep.events.JobExecutionStepUpdatedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionStoppedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionSucceededEvent;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import jakarta.annotation.PostConstruct;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DataCollectorEventHandlingService implements TenantLifecycleAware {

    @Autowired private TaskExecutorService taskExecutorService;
    @Autowired private DataCollectorService dataCollectorService;
    @Autowired @Qualifier("SettingsService") private SettingsService settingsService;

    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    @Override
    public void tenantEnable( TenantLifecycleRequest request ) throws Exception {
        // The two checks are independent, so a request that is both normal and master does both
        // steps.
        if( request.isNormalTenant() ) {
            initializeSetting( request.getTid() );
        }

        if( request.isMasterTenant() ) {
            scheduleCollectedDataUpdate();
            scheduleCollectedDataRemoval();
        }
    }

    @Override
    public void tenantDisable( TenantLifecycleRequest request ) throws Exception {
        // Drops the stored flag, so a later enable reads the setting afresh through
        // initializeSetting.
        useAptareIntegration.remove();
    }

    private void initializeSetting(String tenantId) throws Exception {
        // The setting is read inside a RunAsClosure run as system for the given tenant id, so the
        // lookup happens under that tenant's system account. The default false applies when the
        // setting has no value.
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                useAptareIntegration.set( settingsService.getBooleanValue( "system.job.use.aptare.integration", false ) );
                return null;
            }
        }.runAsSystem( tenantId );
    }

    private void scheduleCollectedDataUpdate() {
        String name = Lang.get( "aptare.scheduling.service.update" );
        // A fresh random UUID and the localized name identify the schedule; MINUTE with a count of
        // 1 makes it repeat each minute.
        Schedule schedule = Schedule.createPeriodical( UUID.randomUUID(), name, ScheduleConstants.EveryType.MINUTE, 1, null ).beSilent();
        taskExecutorService.queueUnique(
                name, BasicAccountInfo.createMasterSystem(),
                schedule,
                (TaskClosure) factory -> {
                    try {
                        dataCollectorService.updateRunningState();
                    } catch( DataCollectorServiceException e ) {
                        alerter.error( e );
                    }
                }
        );
    }

    private void scheduleCollectedDataRemoval() {
        String name = Lang.get( "aptare.scheduling.service.removal" );
        // Same pattern with HOUR and a count of 6, so old collected data is purged every six hours
        // under the master system account.
        Schedule schedule = Schedule.createPeriodical( UUID.randomUUID(), name, ScheduleConstants.EveryType.HOUR, 6, null ).beSilent();
        taskExecutorService.queueUnique(
                name, BasicAccountInfo.createMasterSystem(),
                schedule,
                (TaskClosure) factory -> killExpiredCollectedData()
        );
    }

    @EventListener
    private void onSettingChanged( SettingChangedEvent event ) {
        // Boolean.parseBoolean gives true only for "true" in any letter case. So "TRUE" turns the
        // integration on, while "yes", "1" or a null new value turn it off.
        if( "system.job.use.aptare.integration".equals( event.getName() ) ) {
            useAptareIntegration.set( Boolean.parseBoolean( event.getNewValue() ) );
        }
    }

    @EventListener
    private void onJobExecutionStepCreatedEvent( JobExecutionStepCreatedEvent event ) {
        try {
            // When the flag is false the event is ignored, so a step created while the integration
            // is off is not sent at that moment.
            if( useAptareIntegration.get() ) {
                dataCollectorService.createOrUpdate( event.getJobExecutionStepId() );
            }
        } catch( DataCollectorServiceException e ) {
            alerter.error( e );
        }
    }

    @EventListener
    private void onJobExecutionStepUpdatedEvent( JobExecutionStepUpdatedEvent event ) {
        try {
            if( useAptareIntegration.get() ) {
                dataCollectorService.createOrUpdate( event.getJobExecutionStepId() );
            }
        } catch( DataCollectorServiceException e ) {
            alerter.error( e );
        }
    }

    @EventListener
    private void onJobExecutionStoppedEvent( JobExecutionStoppedEvent event ) {
        if( useAptareIntegration.get() ){
            handleJobExecutionFinish( event.getJobExecutionId() );
        }
    }

    @EventListener
    private void onJobExecutionFailedEvent( JobExecutionFailedEvent event ) {
        if( useAptareIntegration.get() ){
            handleJobExecutionFinish( event.getJobExecutionId() );
        }
    }

    @EventListener
    private void onJobExecutionSucceededEvent( JobExecutionSucceededEvent event ) {
        if( useAptareIntegration.get() ){
            handleJobExecutionFinish( event.getJobExecutionId() );
        }
    }

    /**
     * Shared by the stopped, failed and succeeded handlers; all three pass a job execution id, not
     * a step id.
     */
    private void handleJobExecutionFinish( Long jobExecutionId ) {
        try {
            dataCollectorService.update( jobExecutionId );
        } catch( DataCollectorServiceException e ) {
            alerter.error( e );
        }
    }

    private void killExpiredCollectedData() {
        try {
            dataCollectorService.removeOldData();
        } catch( DataCollectorServiceException e ) {
            alerter.error( e );
        }
    }

    @Autowired @Qualifier( "AlerterDataCollector" ) protected Alerter alerter;
    /**
     * initialValue returns false, which makes false the starting value of the flag that every job
     * event handler checks first.
     */
    private final TenantLocal<Boolean> useAptareIntegration = new TenantLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };
}
