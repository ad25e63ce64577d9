/*
 * Runs one real-time replication setup action (install, update or remove of a vSphere I/O filter)
 * for a single cluster on its own thread. A caller hands in a SetupRtrServiceItem before the
 * thread starts. run dispatches on the item's action type under the item's account. Each branch
 * opens a vSphere ServiceInstance, drives filter tasks through IoFilterServiceUtils and tries
 * per-host or cluster-wide resolution when a task fails. It then syncs the local IoFilter record,
 * the per-host I/O filter daemon transporter rows and VM storage policy assignments. Outcomes go
 * to the activity report log, and failure paths bump countTotalFailed, which run checks once all
 * work has finished.
 */
package com.company.product.hypervisors.vmware.iofilter.operation;

import com.company.product.api.hypervisors.vmware.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.hypervisors.vmware.iofilter.SetupRtrServiceManagementException;
import com.company.product.api.hypervisors.vmware.iofilter.dto.IoFilterDeploymentInfoDto;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.constants.RemoteDeployConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.IoFilter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.IOFilterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.EsxHostServiceException;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareIoFilterDaemonTransporterService;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareIoFilterDaemonInfo;
import com.company.product.hypervisors.vmware.util.IoFilterServiceUtils;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.activity.core.integration.iofilter.model.ActivitySetupRtrService;
import com.company.product.services.activity.core.integration.iofilter.service.ActivitySetupRtrServiceService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.NetUtils;
import com.company.product.utils.RunnerThreadManager;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.vmware.utils.Vm;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import com.vmware.pbm.PbmProfile;
import com.vmware.pbm.PbmProfileId;
import com.vmware.vim25.ClusterIoFilterInfo;
import com.vmware.vim25.HostIoFilterInfo;
import com.vmware.vim25.IoFilterHostIssue;
import com.vmware.vim25.IoFilterQueryIssueResult;
import com.vmware.vim25.LocalizableMessage;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDiskId;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every bean lookup a fresh runner. That matters because the item and
 * failure counter live on the instance, and a Thread object can only be started once.
 */
@Component(value = SetupRtrServiceRunner.BEAN_NAME)
@Scope(value = "prototype")
public class SetupRtrServiceRunner extends Thread {

    /**
     * Name under which the prototype bean is registered and looked up.
     */
    public static final String BEAN_NAME = "SettingUpRealtimeReplicationRunner";

    /**
     * getVersionOfHost returns one of these two markers. The filter version read from vCenter must
     * contain the returned marker, otherwise the install and update flows take their upgrade or
     * reinstall paths.
     */
    private static final String VERSION_V8 = "OEM.800";
    private static final String VERSION_V7 = "OEM.700";
    private static final String EMPTY_STRING = "";
    private static final String BR = "<br/>";
    private static final String SLASH = "/";
    /**
     * When a host issue message contains this text, per-host loops stop and the action is reported
     * as failed with the remediation reason. No resolve task is attempted for that host.
     */
    private static final String REMEDIATION_REQUIRED_ERROR = "The agent's workflow is blocked until it's required solutions are re-mediated externally in vSphere Lifecycle Manager";
    /**
     * Task error text containing this sentence is replaced in the report by the generic localized
     * reason. The raw text is still sent to the alerter.
     */
    private static final String MESSAGE_TEXT_API_ERROR = "Cannot complete the operation. See the event log for details.";
    /**
     * An exception whose message contains this text is reported as a missing VIB URL rather than
     * with the generic reason.
     */
    private static final String WRONG_PARAMETER_FILTER_ID = "Required parameter filterId is missing";
    /**
     * Resolver used throughout to load, reattach, save and remove persisted entities.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;
    @Autowired
    private ActivitySetupRtrServiceService activitySetupRtrServiceService;
    @Autowired
    private IOFilterService ioFilterService;
    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;
    @Autowired
    private RunAsService runAsService;
    @Autowired
    private EsxHostService esxHostService;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private VmwareIoFilterDaemonTransporterService vmwareIoFilterDaemonTransporterService;
    @Autowired
    protected TenantInventoryDiscoverService tenantInventoryDiscoverService;

    /**
     * Must be set through setSettingUpRealtimeReplicationItem before start. run reads every input
     * from it without a null check.
     */
    private SetupRtrServiceItem setupRtrServiceItem;
    /**
     * Localized status words, resolved once when the instance is built, and passed as the status
     * argument of the report log templates.
     */
    private final String STATUS_COMPLETE = Lang.get("service.realtime.replication.setting.up.rtr.completed");
    private final String STATUS_FAILED = Lang.get("service.realtime.replication.setting.up.rtr.failed");
    private final String STATUS_SKIPPED = Lang.get("service.realtime.replication.setting.up.rtr.skipped");

    /**
     * Localized action verbs, used as the first argument of the report log templates so each line
     * names the step it reports.
     */
    private final String INSTALL_TEXT = Lang.get("service.realtime.replication.setting.up.rtr.install");
    private final String UPDATE_TEXT = Lang.get("service.realtime.replication.setting.up.rtr.update");
    private final String REMOVE_TEXT = Lang.get("service.realtime.replication.setting.up.rtr.remove");
    private final String CREATE_TEXT = Lang.get("service.realtime.replication.setting.up.rtr.create");
    private final String ASSIGN_TEXT = Lang.get("service.realtime.replication.setting.up.rtr.assign");

    /**
     * Shared failure count for the whole run, incremented by every nested step that records a
     * failure. It is only ever incremented, so updateIoFilter's check right after removeIoFilter
     * sees any failure recorded earlier in the same run. A nonzero value makes run throw at the
     * end.
     */
    private int countTotalFailed;

    /**
     * Copies the inputs out of the item, then runs the chosen action inside runAsNoException with
     * the item's account. Any Throwable escaping an action is reported as a failure of that action
     * for the cluster, using the unknown-reason text, and counted. The count is checked only after
     * runAsNoException returns, so all report lines are written before the RuntimeException ends
     * the thread abnormally.
     */
    public void run() {
        RunnerThreadManager runnerThreadManager = setupRtrServiceItem.getRunnerThreadManager();
        SetupRtrServiceItem.ACTION_TYPE actionType = setupRtrServiceItem.getActionType();
        ActivitySetupRtrService activitySetupRtrService = setupRtrServiceItem.getActivitySetupRtrService();
        IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto = setupRtrServiceItem.getIoFilterDeploymentInfoDto();
        Cluster cluster = setupRtrServiceItem.getCluster();
        BasicAccountInfo basicAccountInfo = setupRtrServiceItem.getAccountInfo();
        ProgressListener progressListener = setupRtrServiceItem.getProgressListener();
        runAsService.runAsNoException(
                () -> {
                    try {
                        // getVibUrl is evaluated before install or update starts and may return
                        // null. Both actions check for null themselves. An action type outside
                        // these three cases does nothing.
                        switch (actionType) {
                            case INSTALL:
                                installIoFilter(ioFilterDeploymentInfoDto, activitySetupRtrService, getVibUrl(cluster), cluster, progressListener, false);
                                break;
                            case UPDATE:
                                updateIoFilter(ioFilterDeploymentInfoDto, activitySetupRtrService, getVibUrl(cluster), cluster, progressListener);
                                break;
                            case REMOVE:
                                removeIoFilter(ioFilterDeploymentInfoDto, activitySetupRtrService, cluster, true, progressListener);
                                break;
                        }
                    } catch (Throwable throwable) {
                        alerter.error(throwable);
                        activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(),
                                Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                                        actionType == SetupRtrServiceItem.ACTION_TYPE.INSTALL ? INSTALL_TEXT
                                                : actionType == SetupRtrServiceItem.ACTION_TYPE.UPDATE ? UPDATE_TEXT : REMOVE_TEXT,
                                        cluster.getName(), STATUS_FAILED, Lang.get("service.realtime.replication.setting.up.rtr.failed.reason.unknown")));
                        countTotalFailed++;
                    } finally {
                        // Deregistering in finally keeps the runner manager's bookkeeping right on
                        // success, on a logged failure and on a caught Throwable.
                        runnerThreadManager.removeRunner();
                    }
                }
                , basicAccountInfo);
        // Converts recorded failures into an exception so whoever watches the thread can see a
        // failed status. The details are already in the report.
        if (countTotalFailed > 0) {
            throw new RuntimeException(Lang.get("service.realtime.replication.exception.to.handle.failed.status"));
        }
    }


    /**
     * Reloads the cluster by id so later calls work on a freshly loaded entity instead of the
     * passed copy. The order is: stop check, null VIB URL check, then a ServiceInstance held by
     * try-with-resources. Inside it, handleInstallIoFilter runs, then the IoFilter table refresh,
     * then transporters built from the refreshed filter info, then VM assignment.
     * isUpdateSpecialCase is true only when updateIoFilter reinstalls, and it only changes which
     * VMs assignVmToStoragePolicy picks.
     */
    private void installIoFilter(final IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto,
                                 final ActivitySetupRtrService activitySetupRtrService,
                                 final String vibUrl,
                                 final Cluster installIoFilter,
                                 final ProgressListener progressListener,
                                 final boolean isUpdateSpecialCase) throws Exception {


        Cluster cluster = gr.get(Cluster.class, installIoFilter.getId());
        if (isStopped(progressListener)) {
            return;
        }
        // A null URL means getVibUrl could not resolve the bundle package. The failure is reported
        // with the missing VIB URL reason and the table, transporter and VM steps are skipped.
        if (vibUrl == null) {
            activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(),
                    Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                            INSTALL_TEXT,
                            cluster.getName(), STATUS_FAILED,
                            Lang.get("service.realtime.replication.setting.up.rtr.missing.vibURL.info", vibUrl)));
            countTotalFailed++;
            return;
        }
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, cluster)) {
            ClusterComputeResource clusterComputeResource;
            try {
                clusterComputeResource = handleInstallIoFilter(activitySetupRtrService, vibUrl, cluster, si);
                // A null result means handleInstallIoFilter has already logged and counted its
                // failure. Returning here skips the table, transporter and storage policy steps.
                if (clusterComputeResource == null) {
                    return;
                }
            } catch (Throwable throwable) {
                alerter.error(throwable);
                String reason = throwable.getMessage();
                if (reason != null && reason.contains(WRONG_PARAMETER_FILTER_ID)) {
                    reason = Lang.get("service.realtime.replication.setting.up.rtr.missing.vibURL.info", vibUrl);
                } else {
                    reason = Lang.get("service.realtime.replication.setting.up.rtr.reason.text");
                }
                activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(),
                        Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                                INSTALL_TEXT,
                                cluster.getName(), STATUS_FAILED,
                                reason));
                countTotalFailed++;
                return;
            }
            // The returned info is whatever vCenter reports after the install. If it is null,
            // updateTransporter does nothing, but VM assignment below still runs.
            ClusterIoFilterInfo ioFilterInfo = updateIoFilterTable(cluster, si, clusterComputeResource);
            updateTransporter(cluster, ioFilterInfo, clusterComputeResource);

            assignVmToStoragePolicy(ioFilterDeploymentInfoDto, activitySetupRtrService, cluster, progressListener, isUpdateSpecialCase);
        }
    }

    /**
     * Chooses a path from whether vCenter already reports a filter on the cluster. With no filter
     * it installs, and on a non-success result it queries host issues, tries per-host resolves,
     * then a cluster-wide resolve. With a filter it compares the filter version against the host
     * marker and the daemon installer version, upgrading on mismatch and otherwise only checking
     * pending issues. Returns the cluster resource when the caller should continue, or null after
     * logging and counting a failure.
     */
    private ClusterComputeResource handleInstallIoFilter(final ActivitySetupRtrService activityIofilter,
                                                         final String vibUrl,
                                                         final Cluster cluster,
                                                         final ServiceInstance si) throws Throwable {
        ClusterComputeResource clusterComputeResource = VmwareUtils.createCluster(cluster.getMorId(), si);
        ClusterIoFilterInfo filterInfoVCenter = IoFilterServiceUtils.getClusterIoFilterInfo(si.getIoFilterManager(), clusterComputeResource);
        // Computed up front but only used in the existing-filter branch.
        String version = getVersionOfHost(cluster);
        if (filterInfoVCenter == null) {
            //install filter
            Task task = IoFilterServiceUtils.installIoFilter(si, clusterComputeResource, vibUrl);
            String result = task.waitForTask();
            // Task results are compared as strings; anything other than a case-insensitive match
            // of success, including error or null, takes the recovery path.
            if (!"success".equalsIgnoreCase(result)) {
                // A failing issue query is only logged. issueResult stays null and control falls
                // through to the cluster-wide resolve.
                IoFilterQueryIssueResult issueResult = null;
                try {
                    issueResult = IoFilterServiceUtils.queryIoFilterIssues(si.getIoFilterManager(), clusterComputeResource);
                } catch (Exception exception) {
                    alerter.error(exception);
                }
                StringBuilder message = new StringBuilder();
                // Only issues from an install or upgrade operation are walked. Issues recorded for
                // other operation types are ignored here.
                if (issueResult != null && issueResult.getHostIssue() != null && issueResult.getHostIssue().length > 0
                        && ("install".equalsIgnoreCase(issueResult.opType) || "upgrade".equalsIgnoreCase(issueResult.opType))) {
                    IoFilterHostIssue[] hostIssue = issueResult.getHostIssue();
                    boolean isRemediationRequired = false;
                    // Filter info is read again after the failed install. When vCenter still
                    // reports none, no host-level resolve can be attempted because there is no
                    // filter id.
                    ClusterIoFilterInfo filterInfo = IoFilterServiceUtils.getClusterIoFilterInfo(si.getIoFilterManager(), clusterComputeResource);
                    for (IoFilterHostIssue ioFilterHostIssue : hostIssue) {
                        alerter.l7info("service.realtime.replication.setting.up.find.host",
                                ioFilterHostIssue.getHost().getValue());
                        // Only the first fault message of the first issue on each host is used.
                        // message accumulates across hosts, so each error log carries the text
                        // gathered so far, for example "A. " after the first host and "A. B. "
                        // after the second.
                        String messageError = ioFilterHostIssue.getIssue()[0].getFault().getFaultMessage()[0].getMessage();
                        message.append(messageError).append(". ");
                        alerter.error(message.toString());
                        // Stops at the first host needing external remediation. Any remaining
                        // hosts are neither logged nor resolved.
                        if (messageError.contains(REMEDIATION_REQUIRED_ERROR)) {
                            isRemediationRequired = true;
                            break;
                        } else if (filterInfo != null) {
                            HostSystem hostSystem = VmwareUtils.createHostSystem(ioFilterHostIssue.getHost().getValue(), si);
                            Task taskResolve = IoFilterServiceUtils.resolveInstallationErrorsOnHost(si, hostSystem, filterInfo.getId());
                            // A failed per-host resolve is only alerted. The cluster-wide resolve
                            // below still decides the outcome.
                            if (taskResolve != null && !"success".equalsIgnoreCase(taskResolve.waitForTask())) {
                                alerter.error("resolveInstallationErrorsOnHost failed." + ioFilterHostIssue.getHost().getValue());
                            }
                        }
                    }
                    // Remediation ends the install with the dedicated reason and skips the
                    // cluster-wide resolve.
                    if (isRemediationRequired) {
                        activitySetupRtrServiceService.updateReportLog(activityIofilter.getId(),
                                Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                                        INSTALL_TEXT, cluster.getName(), STATUS_FAILED,
                                        Lang.get("service.realtime.replication.setting.up.rtr.reason.remediated.text")));
                        countTotalFailed++;
                        return null;
                    }
                }
                // Runs whenever the install task did not succeed and no remediation was flagged,
                // even after per-host resolves, and its result alone decides between failure and
                // completion.
                Task taskAgain = IoFilterServiceUtils.resolveInstallationErrorsOnCluster(si, clusterComputeResource);
                if (!"success".equals(taskAgain.waitForTask())) {
                    // The reported error text is built from the original install task's error, not
                    // from the resolve task that just failed.
                    StringBuilder messageErrorFull = getStringBuilderErrorMessages(task.getTaskInfo().getError());
                    String localizedMessage = messageErrorFull.toString();
                    alerter.error(localizedMessage);
                    // Replaces the opaque API sentence with the localized generic reason. The full
                    // text has already been alerted.
                    if (localizedMessage.contains(MESSAGE_TEXT_API_ERROR)) {
                        localizedMessage = Lang.get("service.realtime.replication.setting.up.rtr.reason.text");
                        alerter.warn(localizedMessage);
                    }
                    String installedLogFailed = Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                            INSTALL_TEXT,
                            cluster.getName(),
                            STATUS_FAILED,
                            localizedMessage);
                    activitySetupRtrServiceService.updateReportLog(activityIofilter.getId(), installedLogFailed);
                    countTotalFailed++;
                    return null;
                }
            }
            // Reached after a direct install success or a successful cluster-wide resolve.
            String installedLogCompleted = Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                    INSTALL_TEXT,
                    cluster.getName(),
                    STATUS_COMPLETE,
                    EMPTY_STRING);
            alerter.l7info("service.realtime.replication.setting.up.completed", cluster.getName());
            activitySetupRtrServiceService.updateReportLog(activityIofilter.getId(), installedLogCompleted);
        } else {
            // Upgrade is chosen when the filter version lacks the host's marker or the first
            // daemon installer version. For example, with a host at 8.x the marker is VERSION_V8;
            // a filter version containing only the 7 marker fails the first contains check and
            // triggers an upgrade. A null extracted version skips the upgrade and goes to the
            // issue check.
            String filterInfoVCenterVersion = ioFilterService.getExtractFullVersion(filterInfoVCenter.getId());
            if (filterInfoVCenterVersion != null && (!filterInfoVCenterVersion.contains(version)
                    || !filterInfoVCenterVersion.contains(RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.get(0)))) {
                alerter.l7info("service.realtime.replication.setting.up.rtr.install.iofilter.latest.version",
                        cluster.getName(), RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.get(0));
                // executeUpgradeIoFilter writes its own report line using the update verb and
                // counts a failure, so nothing more is logged here on failure.
                boolean isSuccess = executeUpgradeIoFilter(activityIofilter, vibUrl, cluster, si, clusterComputeResource);
                if (!isSuccess) {
                    return null;
                }
            } else {
                // Unlike the fresh-install path, an exception from this query is not caught here
                // and reaches installIoFilter's catch.
                IoFilterQueryIssueResult issueResult = IoFilterServiceUtils.queryIoFilterIssues(si.getIoFilterManager(), clusterComputeResource);
                StringBuilder message = new StringBuilder();
                // On this path issues are only logged: no resolve task is started. Without a
                // remediation message the install is reported complete even when host issues
                // exist.
                if (issueResult != null && issueResult.getHostIssue() != null && issueResult.getHostIssue().length > 0
                        && ("install".equalsIgnoreCase(issueResult.opType) || "upgrade".equalsIgnoreCase(issueResult.opType))) {
                    boolean isRemediationRequired = false;
                    IoFilterHostIssue[] hostIssue = issueResult.getHostIssue();
                    for (IoFilterHostIssue ioFilterHostIssue : hostIssue) {
                        alerter.l7info("service.realtime.replication.setting.up.find.host",
                                ioFilterHostIssue.getHost().getValue());
                        String messageError = ioFilterHostIssue.getIssue()[0].getFault().getFaultMessage()[0].getMessage();
                        message.append(messageError).append(". ");
                        alerter.error(message.toString());
                        if (messageError.contains(REMEDIATION_REQUIRED_ERROR)) {
                            isRemediationRequired = true;
                            break;
                        }
                    }
                    if (isRemediationRequired) {
                        activitySetupRtrServiceService.updateReportLog(activityIofilter.getId(),
                                Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                                        INSTALL_TEXT,
                                        cluster.getName(),
                                        STATUS_FAILED,
                                        Lang.get("service.realtime.replication.setting.up.rtr.reason.remediated.text")));
                        countTotalFailed++;
                        return null;
                    }
                }
                activitySetupRtrServiceService.updateReportLog(activityIofilter.getId(),
                        Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                                INSTALL_TEXT, cluster.getName(), STATUS_COMPLETE, EMPTY_STRING));
                alerter.l7info("service.realtime.replication.setting.up.rtr.upgrade.nothing",
                        cluster.getName(), RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.get(0));
            }
        }
        return clusterComputeResource;
    }

    /**
     * Starts with the fault's localized message and appends each fault message on its own line.
     * For example, a localized "A" with fault messages "B" and "C" yields "A\nB\nC". The error
     * argument must not be null.
     */
    private static StringBuilder getStringBuilderErrorMessages(LocalizedMethodFault error) {
        StringBuilder messageErrorFull = new StringBuilder(error.getLocalizedMessage());
        if (error.getFault() != null && error.getFault().getFaultMessage() != null && error.getFault().getFaultMessage().length > 0) {
            LocalizableMessage[] messageList = error.getFault().getFaultMessage();
            Arrays.stream(messageList).forEach(localizableMessage -> messageErrorFull.append("\n").append(localizableMessage.getMessage()));
        }
        return messageErrorFull;
    }

    /**
     * A null listener means the operation can never be stopped.
     */
    private boolean isStopped(final ProgressListener progressListener) {
        return progressListener != null && progressListener.isStopped();
    }

    /**
     * Has three paths once a filter is read. An outdated filter whose name lacks the expected
     * substring is removed and reinstalled, and the install flow does its own table, transporter
     * and VM work. An outdated filter with that substring is upgraded in place. A current filter
     * only has pending install or upgrade issues resolved per host, or is reported skipped. With
     * no filter at all, local daemon records are cleared and the update is reported failed.
     */
    private void updateIoFilter(final IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto,
                                final ActivitySetupRtrService activitySetupRtrService,
                                final String vibUrl,
                                final Cluster upgradeIoFilter,
                                final ProgressListener progressListener) throws Exception {
        // Unlike installIoFilter, the stop check comes before the cluster reload.
        if (isStopped(progressListener)) {
            return;
        }
        Cluster cluster = gr.get(Cluster.class, upgradeIoFilter.getId());
        if (vibUrl == null) {
            activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(),
                    Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                            UPDATE_TEXT,
                            cluster.getName(), STATUS_FAILED,
                            Lang.get("service.realtime.replication.setting.up.rtr.missing.vibURL.info", vibUrl)));
            countTotalFailed++;
            return;
        }
        // isSkippedExecuteUpdate marks a current filter with nothing to resolve.
        // ignoredAssignAndUnAssign marks the reinstall path, where installIoFilter has already
        // assigned VMs, so the shared steps after the try are skipped.
        boolean isSkippedExecuteUpdate = false;
        // Declared outside the inner try so the steps after it can use whatever was obtained
        // before an exception. If createCluster throws, both stay null and the transporter refresh
        // below is skipped, while assign and unassign still run.
        ClusterComputeResource clusterComputeResource = null;
        ClusterIoFilterInfo filterInfoVCenter = null;
        boolean ignoredAssignAndUnAssign = false;
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, cluster)) {
            try {
                clusterComputeResource = VmwareUtils.createCluster(cluster.getMorId(), si);
                filterInfoVCenter = IoFilterServiceUtils.getClusterIoFilterInfo(si.getIoFilterManager(),
                        clusterComputeResource);
                String version = getVersionOfHost(cluster);
                // Null when vCenter reports no filter, and also when a version cannot be
                // extracted, which sends that case to the issue-check branch.
                String ioFilterInfoVCenterVersion = filterInfoVCenter == null ? null : ioFilterService.getExtractFullVersion(filterInfoVCenter.getId());
                if (filterInfoVCenter != null && ioFilterInfoVCenterVersion != null
                        && (!ioFilterInfoVCenterVersion.contains(RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.get(0))
                        || !ioFilterInfoVCenterVersion.contains(version))) {
                    if (!filterInfoVCenter.getName().toLowerCase().contains("nakfilter")) {
                        alerter.l7info("service.realtime.replication.setting.up.rtr.upgrade.special.iofilter", cluster.getName());
                        //remove filter io filter daemon
                        removeIoFilter(ioFilterDeploymentInfoDto, activitySetupRtrService, cluster, false, progressListener);

                        // Returning inside try-with-resources closes the ServiceInstance and skips
                        // reinstall, assignment and unassignment alike.
                        if (countTotalFailed > 0) {
                            return;//stop to handle the next time.
                        }
                        //install filter
                        installIoFilter(ioFilterDeploymentInfoDto, activitySetupRtrService, vibUrl, cluster, progressListener, true);
                        ignoredAssignAndUnAssign = true;
                    } else {
                        //upgrade filter
                        alerter.l7info("service.realtime.replication.setting.up.rtr.upgrade.iofilter.latest.version",
                                cluster.getName(), RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.get(0));
                        // After a successful upgrade the transporter refresh uses
                        // filterInfoVCenter as read before the upgrade, while the table refresh
                        // reads the current info from vCenter.
                        boolean isSuccess = executeUpgradeIoFilter(activitySetupRtrService,
                                vibUrl, cluster, si, clusterComputeResource);
                        if (isSuccess) {
                            updateIoFilterTable(cluster, si, clusterComputeResource);
                            updateTransporter(cluster, filterInfoVCenter, clusterComputeResource);
                        }
                    }
                } else if (filterInfoVCenter != null) {
                    // An exception from this query is handled by the catch below and reported with
                    // the update verb.
                    IoFilterQueryIssueResult issueResult = IoFilterServiceUtils.queryIoFilterIssues(si.getIoFilterManager(), clusterComputeResource);
                    StringBuilder message = new StringBuilder();
                    // Unlike the install flow, host issue presence is not part of this condition.
                    // A matching operation type with no host issues is treated as nothing to
                    // update.
                    if (issueResult != null && (("upgrade".equalsIgnoreCase(issueResult.opType)) || ("install".equalsIgnoreCase(issueResult.opType)))) {
                        IoFilterHostIssue[] hostIssue = issueResult.getHostIssue();
                        // Holds the first resolve task, replaced by any later task that did not
                        // succeed. For example, hosts A succeed, B fail, C succeed leaves B's
                        // task, so the update is reported failed. If all succeed, the first task
                        // is kept and reported complete. If every resolve returned null,
                        // addLogActivityForUpdateIoFilter gets null and returns false.
                        Task taskLatest = null;
                        boolean isRemediationRequired = false;
                        if (hostIssue != null && hostIssue.length > 0) {
                            for (IoFilterHostIssue ioFilterHostIssue : hostIssue) {
                                alerter.l7info("service.realtime.replication.setting.up.find.host", ioFilterHostIssue.getHost().getValue());
                                String messageError = ioFilterHostIssue.getIssue()[0].getFault().getFaultMessage()[0].getMessage();
                                message.append(messageError).append(". ");
                                alerter.error(message.toString());
                                if (messageError.contains(REMEDIATION_REQUIRED_ERROR)) {
                                    isRemediationRequired = true;
                                    break;
                                }
                                HostSystem hostSystem = VmwareUtils.createHostSystem(ioFilterHostIssue.getHost().getValue(), si);
                                Task task = IoFilterServiceUtils.resolveInstallationErrorsOnHost(si, hostSystem, filterInfoVCenter.getId());
                                if (taskLatest == null) {
                                    taskLatest = task;
                                }
                                // waitForTask is called again later on the chosen task, in
                                // addLogActivityForUpdateIoFilter, to produce the report line.
                                if (task != null && !"success".equalsIgnoreCase(task.waitForTask())) {
                                    taskLatest = task;
                                }
                            }
                            // Remediation returns inside the try, so assignment and unassignment
                            // are skipped just as on the reinstall failure path.
                            if (isRemediationRequired) {
                                activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(),
                                        Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                                                UPDATE_TEXT,
                                                cluster.getName(),
                                                STATUS_FAILED,
                                                Lang.get("service.realtime.replication.setting.up.rtr.reason.remediated.text")));
                                countTotalFailed++;
                                return;
                            }
                            boolean isSuccess = addLogActivityForUpdateIoFilter(activitySetupRtrService, cluster, taskLatest);
                            if (isSuccess) {
                                updateIoFilterTable(cluster, si, clusterComputeResource);
                                updateTransporter(cluster, filterInfoVCenter, clusterComputeResource);
                            }
                        } else {
                            isSkippedExecuteUpdate = true;
                        }
                    } else {
                        isSkippedExecuteUpdate = true;
                    }
                    // A skipped update writes a skipped status rather than a failure and does not
                    // touch the counter.
                    if (isSkippedExecuteUpdate) {
                        activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(),
                                Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                                        UPDATE_TEXT, cluster.getName(), STATUS_SKIPPED, Lang.get("service.realtime.replication.setting.up.rtr.skipped.reason")));
                        alerter.l7info("service.realtime.replication.setting.up.rtr.upgrade.nothing",
                                cluster.getName(),
                                RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.get(0));
                    }
                } else if (filterInfoVCenter == null) {
                    // vCenter has no filter, so local daemon transporters and the IoFilter record
                    // for the cluster are removed before reporting the update as failed.
                    removeIoFilterDaemonsAndIoFilter(cluster);
                    String messageLog = Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                            UPDATE_TEXT,
                            cluster.getName(),
                            STATUS_FAILED,
                            Lang.get("service.realtime.replication.setting.up.rtr.updated.reason"));
                    countTotalFailed++;
                    activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(), messageLog);
                    alerter.info(messageLog);
                } else {
                    String messageLog = Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                            UPDATE_TEXT,
                            cluster.getName(),
                            STATUS_FAILED,
                            Lang.get("service.realtime.replication.setting.up.rtr.reason.text"));
                    countTotalFailed++;
                    activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(), messageLog);
                    alerter.info(messageLog);
                }
            } catch (Throwable throwable) {
                alerter.error(throwable);
                String reason = throwable.getMessage();
                if (reason != null && reason.contains(WRONG_PARAMETER_FILTER_ID)) {
                    reason = Lang.get("service.realtime.replication.setting.up.rtr.missing.vibURL.info", vibUrl);
                } else {
                    alerter.error(reason);
                    reason = Lang.get("service.realtime.replication.setting.up.rtr.reason.text");
                }
                activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(),
                        Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                                UPDATE_TEXT, cluster.getName(), STATUS_FAILED, reason));
                countTotalFailed++;
            }
            // For every path that reached a filter, was not skipped and did not reinstall, this
            // refreshes the transporters again using the filter info read before any upgrade. That
            // includes paths where the refresh already ran just above, and paths where the upgrade
            // failed.
            if (!isSkippedExecuteUpdate && !ignoredAssignAndUnAssign && clusterComputeResource != null && filterInfoVCenter != null) {
                updateTransporter(cluster, filterInfoVCenter, clusterComputeResource);
            }
            // Assignment uses only the plain assign list because isUpdateSpecialCase is false.
            // Unassignment then removes the policy from the VMs on the unassign list.
            if (!ignoredAssignAndUnAssign) {
                assignVmToStoragePolicy(ioFilterDeploymentInfoDto, activitySetupRtrService, cluster, progressListener, false);
                unassignVmToStoragePolicy(ioFilterDeploymentInfoDto, activitySetupRtrService, cluster, clusterComputeResource, progressListener);
            }
        }
    }

    @NotNull
    private String getVersionOfHost(Cluster cluster) {
        EsxHost esxHost = getFirstEsxHostInCluster(cluster);
        String version = gr.reattach(esxHost).getIdentityInfo().getVersion();
        if (version != null && version.compareTo("8.0.0.0") >= 0) {
            version = VERSION_V8;
        } else {
            version = VERSION_V7;
        }
        return version;
    }

    /**
     * checkJobReference is true only for the remove action, where blocking jobs abort with their
     * names in the report. With no filter on vCenter, local records are cleared and the removal is
     * reported skipped. Otherwise the policy is first removed from listed VMs and then from any VM
     * whose disks vCenter still reports on the filter, and only then is the uninstall task
     * started. A failed uninstall is retried through per-host resolves, and success clears the
     * local records.
     */
    private void removeIoFilter(final IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto,
                                final ActivitySetupRtrService activitySetupRtrService,
                                final Cluster removeIoFilter,
                                final boolean checkJobReference,
                                final ProgressListener progressListener) throws Exception {
        if (isStopped(progressListener)) {
            return;
        }
        Cluster cluster = gr.get(Cluster.class, removeIoFilter.getId());
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, cluster)) {
            try {
                if (checkJobReference) {
                    // Throws SetupRtrServiceManagementException when a daemon transporter still
                    // has blocking items. The first catch below reports that exception's own
                    // message.
                    isSatisfiedRemoveIoFilter(cluster);
                }
                alerter.l7info("service.realtime.replication.setting.up.rtr.remove.start", cluster.getName());
                ClusterComputeResource clusterComputeResource = VmwareUtils.createCluster(cluster.getMorId(), si);
                //check the filter exists
                ClusterIoFilterInfo filterInfo = IoFilterServiceUtils.getClusterIoFilterInfo(si.getIoFilterManager(), clusterComputeResource);
                // Checked again after the vCenter reads, so a stop request is honoured before any
                // VM is touched.
                if (isStopped(progressListener)) {
                    return;
                }
                //if don't exist filter, remove io filter daemon from transporter
                if (filterInfo == null) {
                    removeIoFilterDaemonsAndIoFilter(cluster);
                    activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(),
                            Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                                    REMOVE_TEXT, cluster.getName(), STATUS_SKIPPED, Lang.get("service.realtime.replication.setting.up.rtr.skipped.removed.reason")));
                    alerter.l7info(Lang.get("service.realtime.replication.setting.up.rtr.remove.nothing", cluster.getName()));
                    return;
                }
                //un assignVmToStoragePolicy
                unassignVmToStoragePolicyInRemoveCluster(ioFilterDeploymentInfoDto, activitySetupRtrService, cluster, clusterComputeResource, progressListener);
                recheckDiskUseIoFilterToUnasssignVm(activitySetupRtrService, si, clusterComputeResource);
                //remove filter io filter daemon
                Task task = IoFilterServiceUtils.uninstallIoFilter(si, clusterComputeResource);
                // A null task is treated like a failed one.
                String result = task == null ? null : task.waitForTask();
                boolean isFailed = false;
                if (!"success".equalsIgnoreCase(result)) {
                    alerter.l7warn("service.realtime.replication.setting.up.rtr.remove.install.first.failed",
                            removeIoFilter.getName());
                    IoFilterQueryIssueResult issueResult = IoFilterServiceUtils.queryIoFilterIssues(si.getIoFilterManager(), clusterComputeResource);
                    StringBuilder message = new StringBuilder();
                    // Only issues recorded for an uninstall operation are walked. Other results,
                    // or no host issues, set isFailed below.
                    if (issueResult != null && (issueResult.getHostIssue().length > 0) && "uninstall".equalsIgnoreCase(issueResult.opType)) {
                        IoFilterHostIssue[] hostIssue = issueResult.getHostIssue();
                        boolean isRemediationRequired = false;
                        for (IoFilterHostIssue ioFilterHostIssue : hostIssue) {
                            alerter.l7info("service.realtime.replication.setting.up.find.host", ioFilterHostIssue.getHost().getValue());
                            String messageError = ioFilterHostIssue.getIssue()[0].getFault().getFaultMessage()[0].getMessage();
                            message.append(messageError).append(". ");
                            alerter.error(message.toString());
                            if (messageError.contains(REMEDIATION_REQUIRED_ERROR)) {
                                isRemediationRequired = true;
                                break;
                            }
                            HostSystem hostSystem = VmwareUtils.createHostSystem(ioFilterHostIssue.getHost().getValue(), si);
                            Task taskResolve = IoFilterServiceUtils.resolveInstallationErrorsOnHost(si, hostSystem, filterInfo.getId());
                            if (taskResolve != null && !"success".equalsIgnoreCase(taskResolve.waitForTask())) {
                                // On a failed resolve, the host's first fault message is appended
                                // a second time and the removal is marked failed. The loop
                                // continues with the remaining hosts.
                                message.append(ioFilterHostIssue.getIssue()[0].getFault().getFaultMessage()[0].getMessage()).append(". ");
                                isFailed = true;
                            }
                        }
                        if (isRemediationRequired) {
                            activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(),
                                    Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                                            REMOVE_TEXT, cluster.getName(), STATUS_FAILED,
                                            Lang.get("service.realtime.replication.setting.up.rtr.reason.remediated.text")));
                            countTotalFailed++;
                            return;
                        }
                    } else {
                        // A failed uninstall with no matching issues to resolve counts as a
                        // failure.
                        isFailed = true;
                    }
                    // The alert carries the accumulated host messages after a line break tag. The
                    // report line only shows the generic reason.
                    if (isFailed) {
                        alerter.error(
                                Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                                        REMOVE_TEXT, cluster.getName(), STATUS_FAILED, Lang.get("service.realtime.replication.setting.up.rtr.reason.text")
                                                + ((message.toString().isEmpty()) ? EMPTY_STRING : BR + message))
                        );
                        activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(),
                                Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                                        REMOVE_TEXT, cluster.getName(), STATUS_FAILED, Lang.get("service.realtime.replication.setting.up.rtr.reason.text")));
                        countTotalFailed++;
                        return;
                    }
                }
                //remove saved filter
                removeIoFilterDaemonsAndIoFilter(cluster);
                String removeLogCompleted = Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                        REMOVE_TEXT, cluster.getName(), STATUS_COMPLETE, EMPTY_STRING);
                alerter.info(removeLogCompleted);
                activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(), removeLogCompleted);
            } catch (SetupRtrServiceManagementException setupRealtimeReplicationManagementException) {
                alerter.error(setupRealtimeReplicationManagementException);
                activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(),
                        Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                                REMOVE_TEXT, cluster.getName(), STATUS_FAILED, Utils.getMessage(setupRealtimeReplicationManagementException)));
                countTotalFailed++;
            } catch (Throwable throwable) {
                alerter.error(throwable);
                activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(),
                        Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                                REMOVE_TEXT, cluster.getName(), STATUS_FAILED, Lang.get("service.realtime.replication.setting.up.rtr.reason.text")));
                countTotalFailed++;
            }
        }
    }

    /**
     * Returns normally when removal may proceed and throws SetupRtrServiceManagementException
     * otherwise. Each host's daemon transporter is checked with transporterService.canRemove, and
     * the first one with blocking items aborts with their quoted, comma-joined names. Hosts
     * without a daemon transporter are skipped, and a null or empty host list passes.
     */
    private void isSatisfiedRemoveIoFilter(Cluster cluster) throws Exception {
        Collection<EsxHost> hosts = esxHostService.getClusterContentsOrderByHostname(cluster);
        if (hosts == null || hosts.isEmpty()) {
            return;
        }
        for (EsxHost host : hosts) {
            TransporterHost ioFilterDaemonTransporter = vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporter(host);
            if (ioFilterDaemonTransporter == null) {
                continue;
            }
            OperationCheckResponse response = transporterService.canRemove(new CanRemoveTransporterRequest().setTransporterHost(ioFilterDaemonTransporter));
            List<? extends Identifiable> blockingItems = response.getBlockingItems();
            if (blockingItems != null && !blockingItems.isEmpty()) {
                String joinedNames = buildBlockingItemNames(blockingItems);
                String reason = Lang.get("service.realtime.replication.setting.up.rtr.remove.identifiable.job", cluster.getName(), joinedNames);
                alerter.l7error(reason);
                throw new SetupRtrServiceManagementException(reason);
            }
        }
    }

    /**
     * Quotes and comma-joins the names; for example, items named A and B give "A", "B" with the
     * quotes kept.
     */
    private String buildBlockingItemNames(List<? extends Identifiable> blockingItems) {
        return blockingItems.stream()
                .map(item -> "\"" + item.getName() + "\"")
                .collect(Collectors.joining(", "));
    }

    /**
     * For each host, finds its master daemon transporter and collects the UUIDs of its tenants
     * inside gr.readAndReturn. If there are none and the process runs as the multitenancy master,
     * it falls back to the tenants using the cluster. In each tenant it deletes, as system, the
     * transporter whose masterTenantVid is the master's VID, then deletes the master itself. A
     * failure on one host is alerted and the next host is still processed. The cluster's IoFilter
     * record is removed last.
     */
    private void removeIoFilterDaemonsAndIoFilter(final Cluster cluster) throws Exception {
        Collection<EsxHost> hosts = esxHostService.getClusterContentsOrderByHostname(cluster);
        for (EsxHost host : hosts) {
            try {
                TransporterHost masterIoFilterTransporter = vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporter(host);
                if (masterIoFilterTransporter == null) {
                    continue;
                }
                List<String> tenantUuids = (List<String>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        List<String> tenantUuids = gr.reattach(masterIoFilterTransporter).getTenants().stream().map((item) -> item.getUuid()).collect(Collectors.toList());
                        return (T) tenantUuids;
                    }

                });
                // The fallback only applies in multitenant master mode. A failing tenant lookup is
                // alerted and leaves tenantUuids empty, so the per-tenant cleanup is skipped for
                // this host.
                if (CollectionUtils.isEmpty(tenantUuids) && MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
                    try {
                        List<Tenant> tenants = tenantInventoryDiscoverService.listTenantUsedCluster(gr.reattach(cluster));
                        tenantUuids = new ArrayList<>();
                        for (Tenant tenant : tenants) {
                            tenantUuids.add(tenant.getUuid());
                        }
                    } catch (Exception ex) {
                        alerter.error(ex);
                    }
                }
                if (CollectionUtils.isNotEmpty(tenantUuids)) {
                    String transporterMasterVid = InventoryTypeService.toVid(masterIoFilterTransporter);
                    for (String tenantUuid : tenantUuids) {
                        // Each tenant copy is found by the master's VID, not by host, and is
                        // removed inside that tenant's context through runAsSystem.
                        new RunAsClosure() {
                            public <T> T execute() {
                                TransporterHost tr = gr.getSingleByAttribute(TransporterHost.class, null, new Object[]{
                                        "masterTenantVid", transporterMasterVid});
                                if (tr != null) {
                                    VmwareIoFilterDaemonInfo vmwareIoFilterDaemonInfo = tr.getVmwareIoFilterDaemonInfo();
                                    if (vmwareIoFilterDaemonInfo != null) {
                                        // The link is cleared and saved before the daemon info is
                                        // removed, so the transporter no longer references the
                                        // info row when that row is deleted. The transporter
                                        // itself is removed afterwards.
                                        tr.setVmwareIoFilterDaemonInfo(null);
                                        gr.save(tr);
                                        gr.remove(vmwareIoFilterDaemonInfo);
                                    }
                                    gr.remove(tr);
                                }
                                return null;
                            }
                        }.runAsSystem(tenantUuid);
                    }

                }

                if (masterIoFilterTransporter != null) {
                    // The master transporter is cleaned in the same order as the tenant copies,
                    // after them.
                    VmwareIoFilterDaemonInfo vmwareIoFilterDaemonInfo = masterIoFilterTransporter.getVmwareIoFilterDaemonInfo();
                    if (vmwareIoFilterDaemonInfo != null) {
                        masterIoFilterTransporter.setVmwareIoFilterDaemonInfo(null);
                        gr.save(masterIoFilterTransporter);
                        gr.remove(vmwareIoFilterDaemonInfo);
                    }
                    gr.remove(masterIoFilterTransporter);
                }
            } catch (Exception exception) {
                alerter.error(exception);
            }
        }
        //remove filter info
        IoFilter ioFilter = ioFilterService.getByClusterId(cluster);
        if (ioFilter != null) {
            gr.remove(IoFilter.class, Collections.singleton(ioFilter.getId()));
        }

    }

    /**
     * When a local IoFilter record exists and vCenter reports a filter, the record's filter id and
     * version are updated and its condition reset to normal. Otherwise every filter info from
     * queryIoFilterInfo is scanned, and the first one validateIoFilterDaemon accepts by name and
     * operation type is stored for the cluster. Either way the result of getClusterIoFilterInfo is
     * returned, which may be null even when the scan stored a record.
     */
    private ClusterIoFilterInfo updateIoFilterTable(final Cluster cluster,
                                                    final ServiceInstance si,
                                                    final ClusterComputeResource clusterComputeResource) throws Exception {
        IoFilter ioFilter = ioFilterService.getByClusterId(cluster);
        ClusterIoFilterInfo ioFilterInfo = IoFilterServiceUtils.getClusterIoFilterInfo(si.getIoFilterManager(), clusterComputeResource);

        if (ioFilter != null && ioFilterInfo != null) {
            ioFilter.setIoFilterId(ioFilterInfo.getId());
            ioFilter.setVersion(ioFilterService.getExtractFullVersion(ioFilterInfo.getId()));
            ioFilter.setCondition(Hierarchical.CONDITION.NORMAL);
            gr.save(ioFilter);
            return ioFilterInfo;
        }
        ClusterIoFilterInfo[] clusterIoFilterInfos = si.getIoFilterManager().queryIoFilterInfo(clusterComputeResource);
        for (ClusterIoFilterInfo info : clusterIoFilterInfos) {
            if (VmwareUtils.validateIoFilterDaemon(info.getName(), info.getOpType())) {
                alerter.l7info("service.realtime.replication.setting.up.rtr.store.iofilter", cluster.getName());
                ioFilterService.store(null, info, cluster);
                break;
            }
        }
        return ioFilterInfo;
    }

    /**
     * With null filter info nothing is done. Otherwise every host of the cluster is processed in
     * hostname order.
     */
    private void updateTransporter(final Cluster cluster,
                                   final ClusterIoFilterInfo ioFilterInfo,
                                   final ClusterComputeResource clusterComputeResource) throws Exception {
        if (ioFilterInfo == null) {
            return;
        }
        Collection<EsxHost> hosts = esxHostService.getClusterContentsOrderByHostname(cluster);
        for (EsxHost esxHost : hosts) {
            addTransporterIoFilterDaemonMasterAndTenant(cluster, ioFilterInfo, clusterComputeResource, esxHost);
        }
    }

    /**
     * Makes sure the host has a daemon info row, looked up by host and created if absent, and a
     * master daemon transporter, created through addIoFilterDaemon and linked to that row only
     * when new. It then sets the transporter's runtime version from the cluster's first host and
     * saves it, refreshes the pre-shared key and mirrors the transporter into the local tenant.
     */
    private void addTransporterIoFilterDaemonMasterAndTenant(Cluster cluster, ClusterIoFilterInfo ioFilterInfo,
                                                             ClusterComputeResource clusterComputeResource, EsxHost esxHost) throws Exception {
        alerter.l7info("service.realtime.replication.setting.up.update.master.transporter",
                esxHost.getHostname(), cluster.getName());
        VmwareIoFilterDaemonInfo ioFilterDaemonInfo = new VmwareIoFilterDaemonInfo();
        VmwareIoFilterDaemonInfo vmwareIoFilterInfoExist = gr.getSingleByAttribute(VmwareIoFilterDaemonInfo.class, null, new Object[]{
                "esxHost", esxHost
        });
        if (vmwareIoFilterInfoExist == null) {
            ioFilterDaemonInfo.setEsxHost(gr.reattach(esxHost));
            ioFilterDaemonInfo.setCluster(gr.reattach(esxHost.getCluster()));
            // Saved before the transporter is linked to it, so the link points at a persisted row.
            ioFilterDaemonInfo = gr.save(ioFilterDaemonInfo);
            alerter.l7info("service.realtime.replication.setting.up.update.master.ioFilterDaemonInfo",
                    esxHost.getHostname(), cluster.getName());
        } else {
            ioFilterDaemonInfo = vmwareIoFilterInfoExist;
            alerter.l7info("service.realtime.replication.setting.up.nothing.master.ioFilterDaemonInfo",
                    esxHost.getHostname(), cluster.getName());
        }
        //save or update transporter
        TransporterHost masterTransporterHost = vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporter(esxHost);
        if (masterTransporterHost == null) {
            EditTransporterResponse response = vmwareIoFilterDaemonTransporterService.addIoFilterDaemon(esxHost, masterTransporterHost);
            masterTransporterHost = response.getTransporterHost();
            alerter.l7info("service.realtime.replication.setting.up.save.iofilter.transporter.master",
                    esxHost.getHostname(), cluster.getName());
            masterTransporterHost.setVmwareIoFilterDaemonInfo(ioFilterDaemonInfo);
        }
        //update version
        HostSystem[] hostSystems;
        HostSystem hostSystem = null;
        // The version is read from the first host the cluster resource reports, not from esxHost,
        // so every host's transporter gets that same version.
        hostSystems = clusterComputeResource.getHosts();
        if (hostSystems != null && hostSystems.length > 0) {
            hostSystem = hostSystems[0];
        }
        // gr.save for the transporter runs only when the cluster reports at least one host,
        // including for a newly created transporter.
        if (hostSystem != null) {
            HostIoFilterInfo[] ioFilterInfos = null;
            if (hostSystem.getConfig() != null && hostSystem.getConfig().getIoFilterInfo() != null) {
                ioFilterInfos = hostSystem.getConfig().getIoFilterInfo();
            }
            if (ioFilterInfos != null) {
                for (HostIoFilterInfo hostIoFilterInfo : ioFilterInfos) {
                    // The first host filter whose name contains either of the two substrings
                    // supplies the version. If none matches, the existing version is left
                    // unchanged.
                    if (hostIoFilterInfo.getName().toLowerCase().contains("nakfilter")
                            || hostIoFilterInfo.getName().toLowerCase().contains("nbrfilter")) {
                        masterTransporterHost.getRuntimeInfo().setVersion(ioFilterService.getExtractFullVersion(hostIoFilterInfo.getId()));
                        break;
                    }
                }
            }
            gr.save(masterTransporterHost);
            alerter.l7info("service.realtime.replication.setting.up.finished.handle.master.transporter",
                    esxHost.getHostname(), cluster.getName());
        }

        //update pre shared key to iofilter daemon
        try {
            // A failed key refresh is only alerted, so the tenant mirroring below still runs.
            realtimeReplicationJobService.refreshTransporterToUpdatePreSharedKey(masterTransporterHost);
        } catch (Exception exception) {
            alerter.error(exception);
        }
        //save or update transporter in tenant
        realtimeReplicationJobService.handleAddTransporterIoFilterInLocalTenant(esxHost, masterTransporterHost, ioFilterInfo);
    }

    /**
     * Normally the VMs on the assign list for this cluster are used. In the reinstall case,
     * already-assigned and assign lists are merged and any VM id also on the unassign list is
     * dropped. For example, assigned {1,2}, assign {3} and unassign {2} give {1,3}. The storage
     * policy is looked up by its fixed name through the first VM's connection and created if
     * missing. Each VM is then assigned and logged, and any exception is reported as a policy
     * creation failure.
     */
    private void assignVmToStoragePolicy(final IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto,
                                         final ActivitySetupRtrService activitySetupRtrService,
                                         final Cluster cluster,
                                         final ProgressListener progressListener,
                                         final boolean isUpdateSpecialCase) throws Exception {
        if (isStopped(progressListener)) {
            return;
        }
        List<VirtualMachine> vmAssignedIoFilter;
        if (isUpdateSpecialCase) {
            vmAssignedIoFilter = getVmAssignedIoFilter(cluster, ioFilterDeploymentInfoDto.getVirtualMachineAssignedProductStoragePolicy());
            List<VirtualMachine> vmAssignIoFilter = getVmAssignedIoFilter(cluster, ioFilterDeploymentInfoDto.getVirtualMachineAssignProductStoragePolicy());
            vmAssignedIoFilter.addAll(vmAssignIoFilter);
            List<VirtualMachine> vmUnAssignIoFilter = getVmAssignedIoFilter(cluster, ioFilterDeploymentInfoDto.getVirtualMachineUnAssignProductStoragePolicy());
            Set<Long> vmUnAssignIds = vmUnAssignIoFilter.stream().map(VirtualMachine::getId).collect(Collectors.toSet());
            Set<Long> vmAssignedIds = vmAssignedIoFilter.stream().map(VirtualMachine::getId).collect(Collectors.toSet());
            Set<Long> commonIds = new HashSet<>(vmUnAssignIds);
            commonIds.retainAll(vmAssignedIds);
            vmAssignedIoFilter.removeIf(item -> commonIds.contains(item.getId()));
        } else {
            vmAssignedIoFilter = getVmAssignedIoFilter(cluster, ioFilterDeploymentInfoDto.getVirtualMachineAssignProductStoragePolicy());
        }
        try {
            // Only the first VM's connection is used to find or create the policy, so an empty
            // list skips creation entirely.
            if (vmAssignedIoFilter.size() > 0) {
                VmwareDiscoveryItem discoveryItemFirst = realtimeReplicationJobService.getVmwareDiscoveryItem(vmAssignedIoFilter.get(0));
                VmwareHypervisorHostInfo hostInfoFirst = vmwarePluginDtoHelperService.toPluginType(discoveryItemFirst);
                VmwareService vmwareServiceFirst = new VmwareService(hostInfoFirst);
                PbmProfile pbmProfile = IoFilterServiceUtils.findStoragePolicyByName(vmwareServiceFirst, "NBR_storage_policy");
                if (pbmProfile == null) {
                    PbmProfileId pbmProfileId = IoFilterServiceUtils.createPbm(vmwareServiceFirst);
                    if (pbmProfileId != null) {
                        activitySetupRtrServiceService.updateReportLog(
                                activitySetupRtrService.getId(),
                                Lang.get("service.realtime.replication.setting.up.rtr.log.create.storage.policy",
                                        CREATE_TEXT, cluster.getName(), STATUS_COMPLETE, EMPTY_STRING));
                    } else {
                        activitySetupRtrServiceService.updateReportLog(
                                activitySetupRtrService.getId(),
                                Lang.get("service.realtime.replication.setting.up.rtr.log.create.storage.policy",
                                        CREATE_TEXT, cluster.getName(), STATUS_FAILED, Lang.get("service.realtime.replication.setting.up.rtr.reason.text")));
                        // A failed policy creation is counted, but assignment of the VMs is still
                        // attempted.
                        countTotalFailed++;
                    }
                }
            }

            for (VirtualMachine virtualMachine : vmAssignedIoFilter) {
                // Checked before each VM, so a stop request leaves the rest of the list unassigned
                // without a report line.
                if (isStopped(progressListener)) {
                    return;
                }
                VmwareDiscoveryItem discoveryItem = realtimeReplicationJobService.getVmwareDiscoveryItem(virtualMachine);
                VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
                VmwareService vmwareService = new VmwareService(hostInfo);
                Task taskAssignStoragePolicy = IoFilterServiceUtils.assignStoragePolicyToVirtualMachine(vmwareService, virtualMachine);
                if (taskAssignStoragePolicy != null && !"success".equalsIgnoreCase(taskAssignStoragePolicy.waitForTask())) {
                    // A failed assignment whose error matches the localized failure text is
                    // retried once. The retried task is the one whose result is logged.
                    if (taskAssignStoragePolicy.getTaskInfo().getError().getLocalizedMessage()
                            .contains(Lang.get("service.realtime.replication.setting.up.rtr.setting.storage.policy.failed.text"))) {
                        taskAssignStoragePolicy = IoFilterServiceUtils.assignStoragePolicyToVirtualMachine(vmwareService, virtualMachine);
                    }
                }
                addLogAssignOrRemoveStoragePolicy(activitySetupRtrService, virtualMachine, taskAssignStoragePolicy, true);
            }
        } catch (Exception exception) {
            alerter.error(exception);
            activitySetupRtrServiceService.updateReportLog(
                    activitySetupRtrService.getId(),
                    Lang.get("service.realtime.replication.setting.up.rtr.log.create.storage.policy",
                            CREATE_TEXT, cluster.getName(), STATUS_FAILED,
                            Lang.get("service.realtime.replication.setting.up.rtr.reason.text")));
            countTotalFailed++;
        }
    }

    /**
     * Waits for the task, treating a null task as success, and writes the assign or remove report
     * line. Only a successful assign sets the VM's real-time replication flag to true, so every
     * removal, and any failed assign, sets it false. For example, a successful removal reports
     * complete and stores false. The VM is then saved and refreshed through discovery.
     */
    private void addLogAssignOrRemoveStoragePolicy(
            final ActivitySetupRtrService activitySetupRtrService,
            final VirtualMachine virtualMachine,
            final Task task,
            final boolean isAssign) throws Exception {
        String actionText = isAssign ? ASSIGN_TEXT : REMOVE_TEXT;
        boolean taskSuccess = true;
        if (task != null) {
            taskSuccess = "success".equalsIgnoreCase(task.waitForTask());
        }
        String status = STATUS_COMPLETE;
        if (!taskSuccess) {
            status = STATUS_FAILED;
            countTotalFailed++;
        }
        String errorMessage = EMPTY_STRING;
        // Error text is taken from the task's TaskInfo. It is reachable only with a non-null task,
        // because a null task counts as success.
        if (!taskSuccess) {
            StringBuilder messageErrorFull = getStringBuilderErrorMessages(task.getTaskInfo().getError());
            errorMessage = messageErrorFull.toString();
            alerter.error(errorMessage);
        }
        activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(),
                Lang.get("service.realtime.replication.setting.up.rtr.log.storage.policy",
                        actionText, virtualMachine.getName(),
                        status, errorMessage));
        //update replication status
        virtualMachine.setRealtimeReplicationSupported(isAssign && taskSuccess);
        gr.save(virtualMachine);
        hypervisorDiscoveryService.refresh(virtualMachine, null);
    }

    /**
     * Used for all three VM lists despite its name. Only entries whose clusterVid equals this
     * cluster's VID are kept, and each is loaded by its identifier parsed as a Long. A null
     * cluster gives an empty list.
     */
    private List<VirtualMachine> getVmAssignedIoFilter(Cluster cluster, List<VirtualMachineNodeDto> vmAssignedProductStoragePolicy) {
        List<VirtualMachine> virtualMachines = new ArrayList<>();
        for (VirtualMachineNodeDto virtualMachineNodeDto : vmAssignedProductStoragePolicy) {
            if (cluster != null && InventoryTypeService.toVid(cluster).equals(virtualMachineNodeDto.getClusterVid())) {
                virtualMachines.add(gr.get(VirtualMachine.class, Long.valueOf(virtualMachineNodeDto.getIdentifier())));
            }
        }
        return virtualMachines;
    }

    /**
     * Starts the upgrade task and leaves result handling and report logging to
     * addLogActivityForUpdateIoFilter.
     */
    private boolean executeUpgradeIoFilter(
            final ActivitySetupRtrService activitySetupRtrService,
            final String vibUrl,
            final Cluster cluster,
            final ServiceInstance si,
            final ClusterComputeResource clusterComputeResource) throws Exception {
        Task task = IoFilterServiceUtils.upgradeIoFilter(si, clusterComputeResource, vibUrl);
        return addLogActivityForUpdateIoFilter(activitySetupRtrService, cluster, task);
    }


    /**
     * A null task returns false without writing a report line or counting a failure. A non-success
     * result reports the task's error text under the update verb, with the API sentence replaced
     * by the generic reason, counts it and returns false. Success reports complete and returns
     * true. installIoFilter's upgrade path also goes through here, so its lines carry the update
     * verb.
     */
    private boolean addLogActivityForUpdateIoFilter(
            final ActivitySetupRtrService activitySetupRtrService,
            final Cluster cluster,
            final Task task) throws Exception {
        if (task == null) {
            return false;
        }
        if (!"success".equalsIgnoreCase(task.waitForTask())) {
            StringBuilder messageErrorFull = getStringBuilderErrorMessages(task.getTaskInfo().getError());
            String localizedMessage = messageErrorFull.toString();
            alerter.error(localizedMessage);
            if (localizedMessage.contains(MESSAGE_TEXT_API_ERROR)) {
                localizedMessage = Lang.get("service.realtime.replication.setting.up.rtr.reason.text");
                alerter.warn(localizedMessage);
            }
            activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(),
                    Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                            UPDATE_TEXT, cluster.getName(), STATUS_FAILED, localizedMessage));
            countTotalFailed++;
            return false;
        } else {
            activitySetupRtrServiceService.updateReportLog(activitySetupRtrService.getId(),
                    Lang.get("service.realtime.replication.setting.up.rtr.log.iofilter",
                            UPDATE_TEXT, cluster.getName(), STATUS_COMPLETE, EMPTY_STRING));
            return true;
        }
    }

    /**
     * Uses the already-assigned list. Exceptions are only alerted and not counted, so
     * removeIoFilter goes on to the disk recheck and uninstall.
     */
    private void unassignVmToStoragePolicyInRemoveCluster(IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto,
                                                          ActivitySetupRtrService activitySetupRtrService,
                                                          Cluster cluster,
                                                          ClusterComputeResource clusterComputeResource,
                                                          ProgressListener progressListener) throws Exception {

        List<VirtualMachine> vmAssignedIoFilter = getVmAssignedIoFilter(cluster, ioFilterDeploymentInfoDto.getVirtualMachineAssignedProductStoragePolicy());
        try {
            executeUnassignVirtualMachine(activitySetupRtrService, clusterComputeResource, vmAssignedIoFilter, progressListener);
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * For each VM, builds a vSphere VM object from its MOR id through the VM's own discovery
     * connection, removes the storage policy and logs the result. Stop is checked per VM. An
     * exception ends the loop, leaving later VMs untouched.
     */
    private void executeUnassignVirtualMachine(ActivitySetupRtrService activitySetupRtrService, ClusterComputeResource clusterComputeResource, List<VirtualMachine> vmAssignedIoFilter, ProgressListener progressListener) throws Exception {
        for (VirtualMachine virtualMachine : vmAssignedIoFilter) {
            if (isStopped(progressListener)) {
                return;
            }
            VmwareDiscoveryItem discoveryItem = realtimeReplicationJobService.getVmwareDiscoveryItem(virtualMachine);
            VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
            VmwareService vmwareService = new VmwareService(hostInfo);
            com.vmware.vim25.mo.VirtualMachine vmwareVm = Vm.newObject(virtualMachine.getMorId(), vmwareService);
            addLogAssignOrRemoveStoragePolicy(
                    activitySetupRtrService, virtualMachine,
                    IoFilterServiceUtils.removeStoragePolicyFromVirtualMachine(vmwareService, vmwareVm, clusterComputeResource), false);
        }
    }

    /**
     * Works on the unassign list and does nothing when it is empty. Exceptions are only alerted,
     * not counted.
     */
    private void unassignVmToStoragePolicy(IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto,
                                           ActivitySetupRtrService activitySetupRtrService,
                                           Cluster cluster,
                                           ClusterComputeResource clusterComputeResource,
                                           ProgressListener progressListener) {
        if (isStopped(progressListener)) {
            return;
        }
        List<VirtualMachine> vmUnassignedIoFilter = getVmAssignedIoFilter(cluster, ioFilterDeploymentInfoDto.getVirtualMachineUnAssignProductStoragePolicy());
        try {
            if (!vmUnassignedIoFilter.isEmpty()) {
                executeUnassignVirtualMachine(activitySetupRtrService, clusterComputeResource, vmUnassignedIoFilter, progressListener);
            }
        } catch (Exception exception) {
            alerter.error(exception);
        }
    }

    /**
     * Asks vCenter which virtual disks still use the filter. For each disk, the local VM is found
     * by the config UUID of its VM, and the policy is removed and logged. A VM with several such
     * disks is processed once per disk. Exceptions propagate to removeIoFilter's catch and abort
     * the removal before uninstall.
     */
    private void recheckDiskUseIoFilterToUnasssignVm(
            final ActivitySetupRtrService activitySetupRtrService,
            final ServiceInstance si,
            final ClusterComputeResource clusterComputeResource) throws Exception {
        VirtualDiskId[] diskUseIofilter = IoFilterServiceUtils.checkDiskUseIoFilter(si, clusterComputeResource);
        if (diskUseIofilter != null) {
            for (int i = 0; i < diskUseIofilter.length; i++) {
                ManagedObjectReference vm = diskUseIofilter[i].getVm();
                com.vmware.vim25.mo.VirtualMachine vmwareVm = new com.vmware.vim25.mo.VirtualMachine(si.getServerConnection(), vm);
                VirtualMachine virtualMachine = gr.getByUuid(VirtualMachine.class, vmwareVm.getSummary().getConfig().getUuid());
                VmwareDiscoveryItem discoveryItem = realtimeReplicationJobService.getVmwareDiscoveryItem(virtualMachine);
                VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
                VmwareService vmwareService = new VmwareService(hostInfo);
                addLogAssignOrRemoveStoragePolicy(
                        activitySetupRtrService, virtualMachine,
                        IoFilterServiceUtils.removeStoragePolicyFromVirtualMachine(vmwareService, vmwareVm, clusterComputeResource), false);
            }
        }
    }

    private String getVibUrl(Cluster cluster) {
        try {
            EsxHost esxHost = getFirstEsxHostInCluster(cluster);
            String version = gr.reattach(esxHost).getIdentityInfo().getVersion();
            alerter.l7info("service.realtime.replication.setting.up.rtr.version.cluster", cluster.getName(), version);
            String pakageStprageName = "iofilter-vaio7" + SLASH + realtimeReplicationJobService.getIoFilterBundleVaio7().getName();
            if (version != null && version.compareTo("8.0.0.0") >= 0) {
                pakageStprageName = "iofilter-vaio8" + SLASH + realtimeReplicationJobService.getIoFilterBundleVaio8().getName();
            }
            NetUtils.GetLocalIpResponse response = NetUtils.getLocalIp();
            String httpRoot = "http://" + response.getIp() + ":" + 33087;
            String iofilterBundlePath = "/c/packages" + SLASH + pakageStprageName;
            String link = httpRoot + iofilterBundlePath;
            alerter.l7info("service.realtime.replication.setting.up.rtr.link.vib", cluster.getName(), version, link);
            return link;
        } catch (PackageStorageException e) {
            alerter.error(e);
            return null;
        }
    }

    /**
     * Must be called before the thread starts, because run reads every input from this item.
     */
    public void setSettingUpRealtimeReplicationItem(final SetupRtrServiceItem settingUpItem) {
        this.setupRtrServiceItem = settingUpItem;
    }

    /**
     * Returns null for a null cluster, a failed host lookup (alerted) or a cluster without hosts.
     * It uses getClusterContents rather than the hostname-ordered variant used elsewhere, so the
     * first host is whatever that collection yields first.
     */
    private EsxHost getFirstEsxHostInCluster(Cluster cluster) {
        if (cluster == null) {
            return null;
        }
        Collection<EsxHost> hosts = null;
        try {
            hosts = esxHostService.getClusterContents(cluster);
        } catch (EsxHostServiceException e) {
            alerter.error(e);
        }
        if (hosts != null && !hosts.isEmpty()) {
            return hosts.iterator().next();
        }
        return null;
    }
}
