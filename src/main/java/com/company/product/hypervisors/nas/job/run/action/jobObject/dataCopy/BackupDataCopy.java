/*
 * Runs the data-copy step of a NAS backup job object. It reads the transporters and backup mode
 * that earlier actions stored on the context. It builds a NasBackupJob from the source object,
 * share and repository inside a read call on gr, then hands it to the NAS plugin's job service. An
 * ok or stopped result is recorded as a file-level backup, and any throwable becomes a retryable
 * failure.
 */
package com.company.product.hypervisors.nas.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.plugins.nas.job.NasBackupJob;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractBackupDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The data copy of a NAS file share: the NAS plugin backs the share's folders (its job object's component mappings,
 * by path from the share's root; none: the whole share), less the job object's excluded items (one a line or
 * separated by ";"), up into the target repository as a file-level backup through the share's transporter. The
 * backup object and savepoint the plugin reports become the job object's target; the post run closes the plugin job.
 */
@Component(BackupDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupDataCopy extends AbstractBackupDataCopy {

    public static final String BEAN_NAME = "NasBackupDataCopy";

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            // Checks that the job is a backup job before anything is read or built.
            assertSupportedJob(context.getJob(), CollectionUtils.set(Job.TYPE.BACKUP));
            SelectAndLockTransportersResponse transporters = context.getActionState(SelectAndLockTransportersResponse.class);
            // The backup mode may be absent; the job below treats null as a full backup.
            SelectBackupModeResponse backupMode = context.getActionState(SelectBackupModeResponse.class);
            // Resolved outside the closure because it is used both to load the repository inside
            // it and to account the backup afterwards.
            String targetStorageVid = getTargetStorageVid(context);
            // Reattaching and loading the entities happens within gr.readAndReturn; only the
            // finished plugin request leaves the closure.
            ExecuteJobRequest pluginRequest = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    // The context's source object is reattached before its excluded items,
                    // component mappings and custom state are read.
                    SourceObject sourceObject = gr.reattach(context.getSourceObject());
                    NasFileShare share = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                    BackupRepository repository = InventoryUtils.getExisting(gr, targetStorageVid);
                    BackupObject targetBackup = getTargetBackup(sourceObject, repository);
                    // Excluded items are split on any run of ';', CR or LF, trimmed, and empties
                    // are dropped. For example, "a; b\r\n\r\nc;" gives [a, b, c], and a null value
                    // gives an empty list.
                    NasBackupJob job = new NasBackupJob().setExcludedPaths(Arrays.stream(StringUtils.defaultString(sourceObject.getExcludedItems())
                            .split("[;\\r\\n]+")).map(String::trim).filter(StringUtils::isNotEmpty).toList());
                    // Paths come only from normal component mappings with a non-empty source
                    // identifier. The uuid joins the source object's vid and the execution id, so
                    // vid "X" in execution 7 gives "X@7". The target backup object is null when
                    // getTargetBackup finds none.
                    job.setPaths(sourceObject.getComponentMappings().stream().filter(ComponentMapping::isNormal)
                            .map(ComponentMapping::getSourceIdentifier).filter(StringUtils::isNotEmpty).toList())
                            .setName(gr.reattach(context.getJob()).getName())
                            .setUuid(InventoryTypeService.toVid(sourceObject) + "@" + context.getParentContext().getJobExecutionId())
                            .setJobStartDate(DatetimeUtils.getCurrentDatetime())
                            .setSourceMachine(new JobObjectInfo(share.getPath(), share.getName()))
                            .setSourceTransporter(PluginDtoHelperService.toPluginType(gr, transporters.getSourceTransporter()))
                            .setTargetTransporter(PluginDtoHelperService.toPluginType(gr, transporters.getTargetTransporter()))
                            .setTargetBackupRepository(PluginDtoHelperService.toPluginType(gr, repository, false))
                            .setTargetBackupObject(targetBackup == null ? null : new JobObjectInfo(targetBackup.getUuid(), targetBackup.getName()))
                            .setFullBackup(backupMode == null || backupMode.isFullBackup());
                    // The stored custom state goes to the plugin; the custom-state listener below
                    // is built with the same source object.
                    job.setCustomState(sourceObject.getCustomState());
                    // Both listeners are given a system account created here.
                    BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
                    // The progress listener is labelled with the share and repository names and
                    // passes progress on to the run's job object listener.
                    return (T) new ExecuteJobRequest().setJob(job)
                            .setJobProgressListener(new JobProgressListenerImpl(alerter, runAsService, share.getName(), repository.getName(),
                                    accountInfo, request.getJobObjectRunListener()))
                            .setCustomStateListener(new JobCustomStateListenerImpl(alerter, runAsService, gr, sourceObject, accountInfo))
                            .setJobStopListener(getPluginStopListener());
                }
            });
            // The NAS job service comes from the plugin holder stored on the parent, job-level
            // context.
            RunDataCopyResponse copyResponse = runDataCopyCall(new RunDataCopyRequest().setSrcInfo(context.getSrcInfo())
                    .setPluginRequest(pluginRequest).setContext(context)
                    .setPluginJobService(context.getParentContext().getActionState(HypervisorPluginHolder.class).getJobService(CommonConstants.HvType.NAS)));
            RunJobObjectActionResponse response = createResponse(copyResponse);
            // Only ok and stopped runs are accounted, with the stopped flag passed along; any
            // other outcome records no backup.
            if (response.isOk() || response.isStopped()) {
                accountBackup(copyResponse, context.getSourceObject(), targetStorageVid, response.isStopped(), CommonConstants.HvType.NAS,
                        BackupObject.SOURCE_TYPE.FILE_LEVEL);
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            // Throwable is caught, so even Errors end as a failed response, and every failure
            // caught here allows a retry.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // A fixed weight, the same for every share whatever its paths.
        return 100;
    }
}
