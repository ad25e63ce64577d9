package com.company.product.services.support.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.support.bundle.SupportBundleService;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.storage.core.StorageFolderService;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the support bundle operations: the shared services, locking a bundle, registering the
 * running operation under the bundle's vid (so a cancel can stop it), and cancelling a bundle.
 */
public abstract class AbstractSupportBundleOperation {

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected OperationService operationService;

    @Autowired
    protected SupportBundleService supportBundleService;

    @Autowired
    private StorageFolderService storageFolders;

    protected static LockOwner toLockOwner(String actionName) {
        return LockOwner.create(actionName);
    }

    /**
     * Locks the bundle exclusively for the calling thread.
     *
     * @throws LockServiceException when something else holds it
     */
    protected LockResult lockExclusively(SupportBundle sb, LockOwner owner, LockingConstants.LOCK_REASON reason) throws LockServiceException {
        return granted(lockService.lock(LockRequest.exclusive(sb, owner, true, reason)), sb, reason);
    }

    /**
     * Locks the bundle shared (readers such as sending) for the calling thread.
     *
     * @throws LockServiceException when something holds it exclusively
     */
    protected LockResult lockShared(SupportBundle sb, LockOwner owner, LockingConstants.LOCK_REASON reason) throws LockServiceException {
        return granted(lockService.lock(LockRequest.shared(sb, owner, true, reason)), sb, reason);
    }

    private LockResult granted(LockResult lock, SupportBundle sb, LockingConstants.LOCK_REASON reason) throws LockServiceException {
        if (lock == null || !lock.granted()) {
            lockService.unlock(lock);
            throw new LockServiceException(Lang.get("services.support.bundle.locked", sb.getName(), reason));
        }
        return lock;
    }

    /**
     * Registers the operation working on the bundle under the bundle's vid.
     */
    protected Operation registerOperation(SupportBundle sb) throws Exception {
        Operation operation = new Operation(sb.getName(), ProgressListener.create(0, 100, null));
        operationService.registerUnique(InventoryTypeService.toVid(sb), operation);
        return operation;
    }

    /**
     * Cancels a bundle outright: its file (if any) and its record are removed.
     */
    protected void cancelSupportBundle(SupportBundle sb) throws Exception {
        alerter.l7info("services.support.bundle.cancelled", sb.getName());
        gr.write(() -> {
            SupportBundle current = gr.reattach(sb);
            if (current == null) {
                return;
            }
            if (current.getFilename() != null) {
                FileUtils.deleteQuietly(new File(storageFolders.getFolder("support-data"), current.getFilename()));
            }
            gr.removeAndFlush(current);
        });
    }
}
