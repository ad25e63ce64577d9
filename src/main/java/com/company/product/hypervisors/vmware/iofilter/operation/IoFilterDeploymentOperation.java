/*
 * Turns a deployment request into a map from clusters to install, update or remove actions, then
 * starts one runner thread per cluster. A per-call RunnerThreadManager counts the started runners,
 * the shared LOCK makes each stop check and counter change happen together, and an AtomicBoolean
 * gathers failures from the runner threads. Once the runners finish or the operation is stopped,
 * it stores the activity status and posts a completion event. It also supplies the lock
 * identifier, the lock owner and an exclusive locking helper, and reads stored setup reports.
 */
package com.company.product.hypervisors.vmware.iofilter.operation;

import com.company.product.api.hypervisors.vmware.inventory.model.ClusterNodeDto;
import com.company.product.api.hypervisors.vmware.iofilter.dto.IoFilterDeploymentInfoDto;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.iofilter.event.SetupRtrServiceCompletedEvent;
import com.company.product.hypervisors.vmware.iofilter.event.SetupRtrServiceStartedEvent;
import com.company.product.services.activity.core.integration.iofilter.model.ActivitySetupRtrService;
import com.company.product.services.activity.core.integration.iofilter.service.ActivitySetupRtrServiceService;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.RunnerThreadManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class IoFilterDeploymentOperation {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private ActivitySetupRtrServiceService activitySetupRtrServiceService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private LockService lockService;

    @Autowired
    private BeanFactory beanFactory;

    /**
     * Guards the counter reset and the check-then-add step, so a runner is never counted after a
     * stop has been seen inside the lock.
     */
    private final Object LOCK = new Object();

    private static final String SETUP_RTR_SERVICE_LOCK_IDENTIFIER = "SETUP_RTR_SERVICE_LOCK_IDENTIFIER";

    /**
     * Expects informationClusterMap from prepareMapClusterAndAction; after the loop it waits in
     * waitForRunners unless the operation was stopped.
     */
    public void settingUpRealtimeReplicationService(
            final IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto,
            final Operation operation,
            final ActivitySetupRtrService activitySetupRtrService,
            final SetupRtrServiceStartedEvent settingStartEvent,
            final Map<Cluster, SetupRtrServiceItem.ACTION_TYPE> informationClusterMap) throws Exception {

        // Every item gets this same system account.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();

        // Each call uses its own counter, so runners still left from an earlier, stopped call
        // cannot change the count of this call. It is cleared before any runner starts.
        final RunnerThreadManager runnerThreadManager = new RunnerThreadManager();
        synchronized (LOCK) {
            runnerThreadManager.resetRunner();
        }

        // Atomic because runner threads set it from their uncaught exception handlers, while this
        // thread reads it afterwards.
        AtomicBoolean isFailed = new AtomicBoolean(false);

        try {
            // stop don't continue
            if (isStopped(operation.getProgressListener())) {
                // Returning here still runs the finally block, which resets the counter, but it
                // skips the status update and the completion event below.
                return;
            }

            // HashMap iteration order is unspecified, so clusters are started in no fixed order.
            for (Map.Entry<Cluster, SetupRtrServiceItem.ACTION_TYPE> entry : informationClusterMap.entrySet()) {
                Cluster cluster = entry.getKey();
                SetupRtrServiceItem.ACTION_TYPE actionType = entry.getValue();

                if(isStopped(operation.getProgressListener())) {
                    break;
                }

                try {
                    // A runner bean is fetched for each cluster and used as a thread; a failed
                    // lookup or cast lands in the catch below.
                    SetupRtrServiceRunner t = (SetupRtrServiceRunner) beanFactory.getBean("SettingUpRealtimeReplicationRunner");
                    synchronized (LOCK) {
                        // Checked again inside the lock, so a stop that arrives between the
                        // earlier check and addRunner is not missed.
                        if (isStopped(operation.getProgressListener())) {
                            break;
                        }

                        runnerThreadManager.addRunner();
                    }

                    SetupRtrServiceItem runRealtimeReplicationItem = new SetupRtrServiceItem()
                            .setRunnerThreadManager(runnerThreadManager)
                            .setCluster(cluster)
                            .setActionType(actionType)
                            .setIoFilterDeploymentInfoDto(ioFilterDeploymentInfoDto)
                            .setActivitySetupRtrService(activitySetupRtrService)
                            .setAccountInfo(accountInfo)
                            .setProgressListener(operation.getProgressListener());

                    t.setSettingUpRealtimeReplicationItem(runRealtimeReplicationItem);
                    // An exception escaping a runner reaches this handler on that runner's thread
                    // and marks the whole call failed.
                    t.setUncaughtExceptionHandler((thread, e) -> {
                        alerter.error(e.getMessage());
                        isFailed.set(true);
                    });
                    t.start();
                } catch (Throwable t) {
                    isFailed.set(true);
                    alerter.error(t);
                }
            }
        } finally {
            // A running operation waits for all counted runners; a stopped one clears the count
            // and goes on without waiting.
            if (!isStopped(operation.getProgressListener())) {
                runnerThreadManager.waitForRunners();
            } else {
                synchronized (LOCK) {
                    runnerThreadManager.resetRunner();
                }
            }
        }

        // FAILED wins over STOPPED, which wins over COMPLETED; for example, a stopped run in which
        // one runner threw is stored as FAILED.
        activitySetupRtrServiceService.updateStatus(
                settingStartEvent.getOperationUuid(),
                isFailed.get() ? Activity.STATUS.FAILED
                        : isStopped(operation.getProgressListener()) ? Activity.STATUS.STOPPED : Activity.STATUS.COMPLETED
                ,
                null
        );
        // The event carries only FAILED or COMPLETED, so a stopped run with no failure is sent as
        // COMPLETED.
        SetupRtrServiceCompletedEvent setupRtrServiceCompletedEvent = new SetupRtrServiceCompletedEvent(settingStartEvent.getOperationUuid(),
                isFailed.get() ? Activity.STATUS.FAILED : Activity.STATUS.COMPLETED);
        alerter.eventInfo(EventConstants.SOURCE.SETUP_RTR_SERVICE, setupRtrServiceCompletedEvent);
    }

    /**
     * The lists are read in the order install, upgrade, remove, and put overwrites, so a cluster
     * key found in several lists keeps the last action: one in both the install and the remove
     * lists ends as REMOVE. Each identifier must parse as a long, or Long.valueOf throws
     * NumberFormatException.
     */
    public Map<Cluster, SetupRtrServiceItem.ACTION_TYPE> prepareMapClusterAndAction(final IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto) {
        List<ClusterNodeDto> installedIoFilters = ioFilterDeploymentInfoDto.getClusterInstallIoFilter();
        List<ClusterNodeDto> upgradedIoFilters = ioFilterDeploymentInfoDto.getClusterUpgradedIoFilter();
        List<ClusterNodeDto> removedIoFilters = ioFilterDeploymentInfoDto.getClusterDeletedIoFilter();
        Map<Cluster, SetupRtrServiceItem.ACTION_TYPE> informationClusterMap = new HashMap<>();

        for (ClusterNodeDto item: installedIoFilters) {
            Cluster cluster = gr.get(Cluster.class, Long.valueOf(item.getIdentifier()));
            informationClusterMap.put(cluster, SetupRtrServiceItem.ACTION_TYPE.INSTALL);
        }

        for (ClusterNodeDto item: upgradedIoFilters) {
            Cluster cluster = gr.get(Cluster.class, Long.valueOf(item.getIdentifier()));
            informationClusterMap.put(cluster, SetupRtrServiceItem.ACTION_TYPE.UPDATE);
        }

        for (ClusterNodeDto item: removedIoFilters) {
            Cluster cluster = gr.get(Cluster.class, Long.valueOf(item.getIdentifier()));
            informationClusterMap.put(cluster, SetupRtrServiceItem.ACTION_TYPE.REMOVE);
        }

        return informationClusterMap;
    }

    private boolean isStopped(final ProgressListener progressListener) {
        return progressListener.isStopped();
    }

    /**
     * The owner text is the localized lock message with the action name filled in.
     */
    static protected LockOwner toLockOwner(String actionName) {
        return LockOwner.create(Lang.get("service.realtime.replication.setting.up.rtr.info.lock", actionName));
    }

    /**
     * Requests an exclusive lock with the given retry settings and reason, and returns whatever
     * LockUtils.assertLocked returns for that result.
     */
    public LockResult lockIdentifierExclusively(String identifier, LockOwner owner, @N Integer retryCount, @N Integer retryDelay,
                                                LockingConstants.LOCK_REASON lockReason)
            throws LockServiceException {
        LockResult lock = lockService.lock(LockRequest.exclusive(identifier, owner, retryCount, retryDelay, lockReason));
        return LockUtils.assertLocked(lock);
    }

    public String getSetupRtrServiceLockIdentifier() {
        return SETUP_RTR_SERVICE_LOCK_IDENTIFIER;
    }

    public LockOwner getLockOwner() {
        return toLockOwner(Lang.get("service.realtime.replication.setting.up.rtr.lock"));
    }

    /**
     * Returns the report text stored on the setup activity with this id.
     */
    public String getRealtimeReplicationServiceSetupInfo(final Long activitySetupRtrServiceId) {
        ActivitySetupRtrService activitySetupRtrService = gr.get(ActivitySetupRtrService.class, activitySetupRtrServiceId);

        return activitySetupRtrService.getReports();
    }
}
