/*
 * Entry point for support-bundle actions: creating, sending, removing, cancelling, dismissing and
 * downloading. Create, send, remove and removeAll run either inline or, when the request is async,
 * as a task queued under a system account, where the outcome is reported through request.success
 * or request.failure instead of being thrown. Creation first persists a QUEUED entity through
 * ManageSupportBundleOperation, then generateAndSend builds the bundle and, unless its target is
 * NONE, sends it. Downloads read files from the "support-data" storage folder that
 * SupportEventHandlingService registers.
 */
package com.company.product.services.support.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.support.bundle.SupportBundleService;
import com.company.product.services.support.bundle.SupportBundleServiceException;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.core.call.CreateSupportBundleRequest;
import com.company.product.services.support.core.call.DownloadSupportBundleRequest;
import com.company.product.services.support.core.call.DownloadSupportBundleResponse;
import com.company.product.services.support.core.call.GenerateSupportBundleRequest;
import com.company.product.services.support.core.call.RemoveAllSupportBundleRequest;
import com.company.product.services.support.core.call.RemoveSupportBundleRequest;
import com.company.product.services.support.core.call.SendSupportBundleRequest;
import com.company.product.services.support.core.operations.GenerateSupportBundleOperation;
import com.company.product.services.support.core.operations.ManageSupportBundleOperation;
import com.company.product.services.support.core.operations.SendSupportBundleOperation;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.io.File;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SupportService {
    @Autowired
    private SupportBundleService supportBundleService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private GenerateSupportBundleOperation generateSupportBundleOperation;

    @Autowired
    private ManageSupportBundleOperation manageSupportBundleOperation;

    @Autowired
    private SendSupportBundleOperation sendSupportBundleOperation;

    /**
     * The saved bundle is returned at once; in async mode generation and sending may still be
     * running when the caller receives it. Creation fails while the most recent bundle is still
     * active.
     */
    public SupportBundle create(CreateSupportBundleRequest request) throws SupportServiceException {
        SupportBundle supportBundle = manageSupportBundleOperation.create(request);

        if(request.isAsync()) {
            // Success is reported only after both generation and sending finish; any throwable
            // from either is passed to request.failure rather than escaping the task.
            taskExecutorService.queue(Lang.get("services.support.task.create"), BasicAccountInfo.createSystem(), factory -> {
                try {
                    generateAndSend(request, supportBundle);
                    request.success();
                }
                catch(Throwable t) {
                    request.failure(t);
                }
            });
        }
        else {
            // In synchronous mode exceptions from generation or sending propagate directly to the
            // caller.
            generateAndSend(request, supportBundle);
        }

        return supportBundle;
    }

    public void send(SendSupportBundleRequest request) throws SupportServiceException {
        if(request.isAsync()) {
            // enqueue translates the key into the task name and runs the closure under a system
            // account.
            enqueue("services.support.task.send", factory -> {
                try {
                    sendSupportBundleOperation.run(request);
                    request.success();
                }
                catch(Throwable t) {
                    request.failure(t);
                }
            });
        }
        else {
            sendSupportBundleOperation.run(request);
        }
    }

    public void remove(RemoveSupportBundleRequest request) throws SupportServiceException {
        if(request.isAsync()) {
            enqueue("services.support.task.remove", factory -> {
                try {
                    manageSupportBundleOperation.remove(request);
                    request.success();
                }
                catch(Throwable t) {
                    request.failure(t);
                }
            });
        }
        else {
            manageSupportBundleOperation.remove(request);
        }
    }

    public void cancel(SupportBundle sb) throws SupportServiceException {
        manageSupportBundleOperation.cancel(sb);
    }

    public void dismiss(SupportBundle sb) throws SupportServiceException {
        manageSupportBundleOperation.dismiss(sb);
    }

    public void removeAll(RemoveAllSupportBundleRequest request) throws SupportServiceException {
        // Any throwable, including a SupportServiceException from the inline path, is wrapped in a
        // new SupportServiceException.
        try {
            if(request.isAsync()) {
                enqueue("services.support.task.remove.all", factory -> {
                    try {
                        doRemoveAllSupportBundle(request);
                        request.success();
                    }
                    catch(Throwable t) {
                        request.failure(t);
                    }
                });
            }
            else {
                doRemoveAllSupportBundle(request);
            }
        }
        catch(Throwable t) {
            throw new SupportServiceException(t);
        }
    }

    public DownloadSupportBundleResponse download(DownloadSupportBundleRequest request) throws SupportServiceException {
        try {
            // The bundle from the request is reattached so its ready flag and filename are read
            // from the persisted entity.
            SupportBundle sb = gr.reattach(request.getSupportBundle());

            // A bundle that is not ready fails here; a ready bundle whose file is missing or
            // unreadable fails below; the catch wraps both, so callers only ever see
            // SupportServiceException.
            if(!sb.isFileReadyForDownload()) {
                throw new SupportServiceException(Lang.get("services.support.bundle.not.ready",sb.getName()));
            }

            // The stored filename is resolved relative to the shared "support-data" folder.
            File target = new File(storageFolderService.getFolder("support-data"),sb.getFilename());

            if(target.exists() && target.canRead()) {
                return new DownloadSupportBundleResponse(target);
            }

            throw new SupportBundleServiceException(Lang.get("services.support.bundle.not.exists", sb.getFilename()));
        }
        catch(Throwable t) {
            throw new SupportServiceException(t);
        }
    }

    /**
     * Each bundle of the requested target is removed through its own request, which inherits the
     * silent, error-target, initiator and skip-on-lock flags of the bulk request. The first
     * failure ends the loop, leaving bundles already processed removed; with skipOnLockFail a
     * bundle locked elsewhere is skipped and the loop goes on.
     */
    private void doRemoveAllSupportBundle(RemoveAllSupportBundleRequest request) throws SupportServiceException {
        try {
            // remove all bundles of the requested target
            Collection<SupportBundle> bundles = supportBundleService.getAll(request.getTarget());

            for(SupportBundle sb : bundles) {
                RemoveSupportBundleRequest removeRequest = (RemoveSupportBundleRequest) new RemoveSupportBundleRequest(sb)
                        .setSilent(request.isSilent())
                        .setPreferredErrorTarget(request.getPreferredErrorTarget())
                        .setInitiator(request.getInitiator())
                        .setSkipOnLockFail(request.isSkipOnLockFail());

                manageSupportBundleOperation.remove(removeRequest);
            }
        }
        catch(Throwable t) {
            throw new SupportServiceException(t);
        }
    }

    /**
     * The request may be null, as from tenant startup recovery. With null, generation gets fromUI
     * false, no dates, timezone or attachment, silent true, SYSTEM initiator, ALARM error target
     * and skipOnLockFail true; otherwise each value is copied from the request.
     */
    public void generateAndSend(@N final CreateSupportBundleRequest request, SupportBundle supportBundle) throws SupportServiceException {

        // generate
        GenerateSupportBundleRequest generateRequest = (GenerateSupportBundleRequest) new GenerateSupportBundleRequest()
                .setSupportBundle(supportBundle)
                .setFromUI(request != null && request.isFromUI())
                .setStartDate(request == null ? null : request.getStartDate())
                .setEndDate(request == null ? null : request.getEndDate())
                .setTimezoneId(request == null ? null : request.getTimezoneId())
                .setAttachment(request == null ? null : request.getAttachment())
                .setAttachmentName(request == null ? null : request.getAttachmentName())
                .setSilent(request == null || request.isSilent())
                .setInitiator(request == null ? AbstractRequest.INITIATOR.SYSTEM : request.getInitiator())
                .setPreferredErrorTarget(request == null ? AbstractRequest.ERROR_TARGET.ALARM : request.getPreferredErrorTarget())
                .setSkipOnLockFail(request == null || request.isSkipOnLockFail());

        // Generation runs first; if it throws, no send is attempted.
        generateSupportBundleOperation.run(generateRequest);

        // send
        if(!SupportBundle.TARGET.NONE.equals(supportBundle.getTarget())) {
            SendSupportBundleRequest sendRequest = new SendSupportBundleRequest(supportBundle, false);
            sendRequest
                .setSkipOnLockFail(true)
                .setInitiator(AbstractRequest.INITIATOR.SYSTEM)
                .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALARM);

            sendSupportBundleOperation.run(sendRequest);
        }
    }

    private void enqueue(String taskNameKey, TaskClosure closure) {
        // Queued tasks run under a system account built without a tenant id, unlike the
        // tenant-scoped task in SupportEventHandlingService.
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.createSystem(), closure);
    }
}
