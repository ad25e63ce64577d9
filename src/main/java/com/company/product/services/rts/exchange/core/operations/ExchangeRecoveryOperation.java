/*
 * Starts an Exchange item recovery on an agent session and runs it in the background. run
 * registers a new operation in the session's operation map under the session lock, sends the
 * started event, queues a task and returns the operation id at once. The task uploads the Exchange
 * scripts with a JSON request built from the API request, runs the batch entry point through the
 * Windows agent and turns its answer into the operation's outcome. Whatever happens, the task then
 * removes the uploaded scripts, clears the session's running-script flag and sends a completion
 * event whose severity follows the status.
 */
package com.company.product.services.rts.exchange.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.services.recovery.call.ExchangeRecoveryRequest;
import com.company.product.api.services.recovery.data.ScriptResponse;
import com.company.product.services.agent.AgentService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.exchange.core.AbstractExchangeService;
import com.company.product.services.rts.rts.core.events.ExchangeRecoveryCompleteEvent;
import com.company.product.services.rts.rts.core.events.ExchangeRecoveryStartedEvent;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.ExchangeRecoveryRequestDto;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.util.ExecuteScriptResponse;
import com.company.product.services.rts.util.RecoveryScript;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Recovers Exchange items of an agent session: the recovery script runs on the machine with the
 * backup's disks mounted, in a task, and writes the items to their mailbox, another mailbox or an
 * export (PST/MSG/EML). The operation is registered in the agent session and its id returned; start
 * and completion are reported as events.
 */
@Component
@SuppressWarnings("rawtypes")
public class ExchangeRecoveryOperation extends AbstractItemRecoveryOperation {

    /**
     * The only script executed; it is uploaded together with the JSON request as its parameter
     * file.
     */
    private static final String RECOVER_BAT = AbstractExchangeService.RESOURCE_FOLDER + "recover.bat";
    /**
     * Uploaded next to the batch entry point, which is the one run.
     */
    private static final String RECOVER_PS1 = AbstractExchangeService.RESOURCE_FOLDER + "recover.ps1";

    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    public String run(AgentSessionContext context, ExchangeRecoveryRequest request) {
        // The operation carries an empty recovery request; its stop flag is read at the end to
        // tell a stopped run from a completed one.
        final ItemRecoveryOperation operation = new ItemRecoveryOperation(false).setRequest(new RecoveryRequest());
        // Changed under the session lock, the same lock the task takes when it clears the
        // running-script flag.
        synchronized (context.getLOCK()) {
            context.getOperations().put(operation.getId(), operation);
        }
        // Sent before queuing, so the started event comes ahead of any completion event; its own
        // failures only reach the alerter.
        notifyOnStart(context, operation.getId(), request);

        // A throwable escaping doRecover goes to the alerter and is not rethrown, so the caller
        // learns the outcome only through the operation and the events.
        taskExecutorService.queue(Lang.get("services.rts.recovery.task"), BasicAccountInfo.create(), factory -> {
            try {
                doRecover(context, operation, request);
            } catch (Throwable t) {
                alerter.error(t);
            }
        });
        return operation.getId();
    }

    private void doRecover(AgentSessionContext context, ItemRecoveryOperation operation, ExchangeRecoveryRequest request) {
        // Starts as FAILED, so every path that misses the success branch, exceptions included,
        // reports failure.
        FlrConstants.OPERATION_STATUS status = FlrConstants.OPERATION_STATUS.FAILED;
        String reason = null;
        operation.setStarted();
        // Checked before anything is uploaded; whatever the outcome, the finally block clears the
        // session's running-script flag.
        RtsUtils.checkRunningScript(context, alerter);
        try {
            // The batch entry point, created with a JSON parameter file for the session; it is
            // added last to the upload list and is the script executed.
            RecoveryScript script = RecoveryScript.createWithFileParamsJson(RECOVER_BAT, AbstractExchangeService.SCRIPT_FOLDER, context);
            // The Exchange libraries, runner and PowerShell modules are uploaded together with the
            // recovery scripts.
            List<RecoveryScript> scripts = new ArrayList<>();
            scripts.add(RecoveryScript.create(AbstractExchangeService.RESOURCE_FOLDER + AbstractExchangeService.MICROSOFT_EXCHANGE_WEBSERVICES_DLL));
            scripts.add(RecoveryScript.create(AbstractExchangeService.RESOURCE_FOLDER + AbstractExchangeService.EXCHANGE_DLL));
            scripts.add(RecoveryScript.create(AbstractExchangeService.RESOURCE_FOLDER + AbstractExchangeService.PSRUNNER_BAT));
            scripts.add(RecoveryScript.create(AbstractExchangeService.RESOURCE_FOLDER + AbstractExchangeService.EXCHANGE_SERVICE_PSM1));
            scripts.add(RecoveryScript.create(AbstractExchangeService.RESOURCE_FOLDER + AbstractExchangeService.COMMAND_LINE_EXCECUTOR_PSM1));
            scripts.add(RecoveryScript.create(AbstractExchangeService.RESOURCE_FOLDER + AbstractExchangeService.INVOKE_COMMEND_LINE_JOB_EXCECUTOR_PSM1));
            scripts.add(RecoveryScript.create(RECOVER_PS1));
            scripts.add(script);

            // Uploads every listed script into the SMB folder along with the request built by
            // toScriptRequest.
            RtsUtils.uploadScriptsWindows(context, scripts, AbstractExchangeService.SMB_FOLDER, toScriptRequest(context, request));
            ExecuteScriptResponse response = RtsUtils.executeScript(windowsAgentService, context.getHostInfo(), script,
                    AbstractExchangeService.SMB_FOLDER, alerter);
            // A failed execution leaves result null, which sends control to the failure branch.
            ScriptResponse<Object> result = response.isFailed() ? null : response.parseResponse(Object.class);

            // Script code 0 means success; any other code, or no parsed result, is a failure.
            if (result != null && result.getCode() == 0) {
                // A recovery stopped on request still ends as succeeded on the operation, but
                // reports STOPPED instead of COMPLETED.
                boolean stopped = operation.getRequest().isStop();
                operation.setSucceeded();
                status = stopped ? FlrConstants.OPERATION_STATUS.STOPPED : FlrConstants.OPERATION_STATUS.COMPLETED;
            } else {
                // Reason order: the script's message wrapped in the localized general error, else
                // the execution's own reason, else a generic localized result error.
                reason = result != null ? Lang.get("services.rts.exchange.general.error", result.getMessage())
                        : response.getReason() != null ? response.getReason() : Lang.get("services.rts.result.error");
                operation.setFailed().setReason(reason);
            }
        } catch (Throwable t) {
            // Any throwable, from upload, execution or parsing, marks the operation failed with
            // the throwable's message.
            alerter.error(t);
            reason = Utils.getMessage(t);
            operation.setFailed().setReason(reason);
        } finally {
            // Runs on success, failure and exception alike, so the scripts are always removed and
            // the completion event always attempted.
            RtsUtils.removeScriptsWindows(context, AbstractExchangeService.SMB_FOLDER, alerter);
            synchronized (context.getLOCK()) {
                context.setRunningScript(false);
            }
            notifyOnCompletion(context.getVirtualMountSessionContext(), status, operation.getId(), reason);
        }
    }

    /**
     * Flattens the API request into the script's parameters: enums become their constant names,
     * nulls stay null, and paths and target fields are copied as given.
     */
    private RecoveryScriptRequest toScriptRequest(AgentSessionContext context, ExchangeRecoveryRequest request) {
        HostInfo hostInfo = context.getHostInfo();
        RecoveryScriptRequest scriptRequest = new RecoveryScriptRequest();
        scriptRequest.setSid(context.getUuid());
        scriptRequest.setVolumes(RtsUtils.getMountPaths(context.getVirtualMountSessionContext()));
        scriptRequest.setRecoveryType(request.getRecoveryType() == null ? null : request.getRecoveryType().name());
        scriptRequest.setOverwriteBehaviour(request.getOverwriteBehaviour() == null ? null : request.getOverwriteBehaviour().name());
        scriptRequest.setExportLocation(request.getExportLocation() == null ? null : request.getExportLocation().name());
        scriptRequest.setExportType(request.getExportType() == null ? null : request.getExportType().name());
        scriptRequest.setPaths(request.getPaths());
        scriptRequest.setExportPath(request.getExportPath());
        scriptRequest.setLocalPath(request.getLocalPath());
        scriptRequest.setTargetDatabase(request.getTargetDatabase());
        scriptRequest.setTargetMailbox(request.getTargetMailbox());
        // The host's own credentials; a missing host info throws here and fails the operation
        // through doRecover's catch.
        scriptRequest.setUsername(hostInfo.getUsername());
        scriptRequest.setPassword(hostInfo.getPassword());
        // Share credentials are filled only when the request has a credential; otherwise both
        // fields stay null.
        if (request.getCredentialDto() != null) {
            scriptRequest.setShareUsername(request.getCredentialDto().getUsername());
            scriptRequest.setSharePassword(request.getCredentialDto().getPassword());
        }
        return scriptRequest;
    }

    /**
     * Builds the started event from the mount context, the agent session and a copy of the
     * request; the backup object is looked up only for its name. Any failure is reported to the
     * alerter and swallowed, so the recovery is queued regardless.
     */
    private void notifyOnStart(AgentSessionContext context, String operationUuid, ExchangeRecoveryRequest request) {
        try {
            VirtualMountSessionContext mountContext = context.getVirtualMountSessionContext();
            BackupObject backupObject = InventoryUtils.getExisting(gr, InventoryTypeService.toVid(mountContext.getTargetType(), mountContext.getTargetId()));
            // For a path "/Mailbox/Inbox/Report" the derived name is "Report"; a path without a
            // slash is kept whole, because lastIndexOf returns -1 and substring(0) keeps
            // everything.
            ExchangeRecoveryRequestDto requestDto = new ExchangeRecoveryRequestDto()
                    .setSessionUuid(request.getSessionUuid())
                    .setRecoveryType(DtoHelperService.convertTo(ExchangeRecoveryRequestDto.RecoveryType.class, request.getRecoveryType()))
                    .setOverwriteBehaviour(DtoHelperService.convertTo(ExchangeRecoveryRequestDto.OverwriteBehaviour.class, request.getOverwriteBehaviour()))
                    .setExportLocation(DtoHelperService.convertTo(ExchangeRecoveryRequestDto.ExportLocation.class, request.getExportLocation()))
                    .setExportType(DtoHelperService.convertTo(ExchangeRecoveryRequestDto.ExportType.class, request.getExportType()))
                    .setPaths(new ArrayList<>(request.getPaths()))
                    .setExportPath(request.getExportPath())
                    .setLocalPath(request.getLocalPath())
                    .setTargetDatabase(request.getTargetDatabase())
                    .setTargetMailbox(request.getTargetMailbox())
                    .setMailboxName(request.getMailboxName())
                    // the names of the recovered items, from their paths when the request names none
                    .setSelectedItemNames(request.getSelectedItemNames() == null || request.getSelectedItemNames().isEmpty()
                            ? request.getPaths().stream().map(path -> path.substring(path.lastIndexOf('/') + 1)).toList() : request.getSelectedItemNames())
                    .setCredentialDto(request.getCredentialDto());
            // The session is described with the OlrSupport and AppScan flags set and the Exchange
            // app type.
            alerter.eventInfo(EventConstants.SOURCE.RTS, new ExchangeRecoveryStartedEvent(context.getUuid(), mountContext.getUuid(), operationUuid,
                    new SessionRequestDto()
                            .setHvType(mountContext.getHvType())
                            .setTargetType(mountContext.getTargetType())
                            .setTargetId(mountContext.getTargetId())
                            .setSavePointId(mountContext.getSpId())
                            .setOlrSupport(true)
                            .setAppScan(true)
                            .setAppType(FlrConstants.APP_TYPE.EXCHANGE),
                    new AgentSessionRequestDto()
                            .setCredentialDto(context.getCredential())
                            .setVid(context.getVid())
                            .setIpAddress(context.getIpAddress())
                            .setPort(context.getPort())
                            .setCreateSnapshot(context.isCreateSnapshot()),
                    requestDto,
                    backupObject.getName()));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Severity ERROR for FAILED, and INFO for COMPLETED and STOPPED; as with the start event,
     * failures here only reach the alerter.
     */
    private void notifyOnCompletion(VirtualMountSessionContext mountContext, FlrConstants.OPERATION_STATUS status, String operationUuid, String reason) {
        try {
            // The backup object supplies the name shown in the event; if the lookup throws, no
            // completion event is sent.
            BackupObject backupObject = InventoryUtils.getExisting(gr, InventoryTypeService.toVid(mountContext.getTargetType(), mountContext.getTargetId()));
            alerter.event(status == FlrConstants.OPERATION_STATUS.FAILED ? PlatformEventConstants.SEVERITY.ERROR : PlatformEventConstants.SEVERITY.INFO,
                    EventConstants.SOURCE.RTS,
                    new ExchangeRecoveryCompleteEvent(operationUuid, status, reason, backupObject.getName()));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * The JSON request file the recovery script reads.
     */
    @Getter
    @Setter
    @ToString
    static class RecoveryScriptRequest {
        private String sid;
        /**
         * Mount paths of the session's virtual mount, as returned by RtsUtils.getMountPaths.
         */
        private List<String> volumes;
        /**
         * This and the next three fields hold enum constant names, or null when the request left
         * them unset.
         */
        private String recoveryType;
        private String overwriteBehaviour;
        private String exportLocation;
        private String exportType;
        private List<String> paths;
        private String exportPath;
        private String localPath;
        private String targetDatabase;
        private String targetMailbox;
        /**
         * Host credentials; the password is kept out of toString, as is the share password.
         */
        private String username;
        @ToString.Exclude
        private String password;
        /**
         * Set only when the recovery request carries a credential.
         */
        private String shareUsername;
        @ToString.Exclude
        private String sharePassword;
    }
}
