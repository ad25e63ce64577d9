package com.company.product.services.job.run.processing.action.jobObject.indexing;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.indexing.core.call.PrepareRequest;
import com.company.product.services.indexing.core.call.PrepareResponse;
import com.company.product.services.indexing.core.collect.WindowsFileIndexingCollectService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.utils.ValidationUtils;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Before the data copy of a backup with file indexing (unless the job object turns it off), lists
 * in the guest of the source VM, as the object's indexing credential (else its guest credential),
 * the disk volumes whose files are indexed (and the system folders left out), and leaves them with
 * the uuid of the new index on the job object's context ({@link FileIndexingState}). Indexing is
 * an extra of the backup: a guest that cannot be prepared (no credential, not a powered-on Windows
 * guest, a script failure) is reported and the backup goes on without an index.
 */
@Component("FileIndexingStartAction")
@Scope("prototype")
public class FileIndexingStartAction extends AbstractFileIndexingAction {

    @Autowired
    private WindowsFileIndexingCollectService collectService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        try {
            context.removeActionState(FileIndexingState.class);
            JobOptions options = context.getJob().getJobOptions();
            if (options == null || !Boolean.TRUE.equals(options.getFileIndexing())) {
                return RunJobObjectActionResponse.skipped();
            }
            SourceObject sourceObject = gr.reattach(context.getSourceObject());
            if (Boolean.FALSE.equals(sourceObject.getFileIndexingEnabled())) {
                return RunJobObjectActionResponse.skipped();
            }
            Object source = InventoryUtils.get(gr, sourceObject.getSourceVid());
            String credentialVid = getCredentialVid(sourceObject);
            Object credential = ValidationUtils.isValidVid(credentialVid) ? InventoryUtils.get(gr, credentialVid) : null;
            String problem = !(source instanceof VirtualMachine vm) ? "the source is not a VM"
                    : !vm.isWindowsPlatform() ? "the guest OS is not Windows"
                    : !vm.isPoweredOn() ? "the VM is not powered on"
                    : credential == null ? "no guest credential is set"
                    : getScriptExecution(context) == null ? "the guest was not prepared for guest processing" : null;
            if (problem != null) {
                alerter.warn("files of " + context.getSrcInfo().getName() + " are not indexed: " + problem);
                return RunJobObjectActionResponse.skipped(problem);
            }
            ScriptExecution scriptExecution = getScriptExecution(context);
            scriptExecution.init((VirtualMachine) source, context);
            PrepareResponse response = collectService.prepare(PrepareRequest.builder()
                    .vm((VirtualMachine) source)
                    .credential((com.company.product.services.core.model.Identifiable) credential)
                    .stopListener(getStopListener())
                    .scriptExecution(scriptExecution)
                    .hvType(context.getJob().getHvType())
                    .build());
            if (response.isFailed()) {
                alerter.warn("files of " + context.getSrcInfo().getName() + " are not indexed: " + response.getReason());
                return RunJobObjectActionResponse.skipped(response.getReason());
            }
            context.addActionState(new FileIndexingState(UUID.randomUUID().toString(), response.getDiskVolumeInfo()));
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.skipped(t);
        }
    }
}
