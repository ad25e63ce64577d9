/*
 * Prepares the backup repository for a bare-metal recovery session by checking that it is attached
 * and then running a silent synchronous refresh (discovery) of it. run resolves the backup object
 * and its repository from the RecoveryInfo, switching to the savepoint's actual repository when
 * the repository is federated, and then calls checkAttached before discovery. Every failure path
 * first stores a BmrEvent on the RecoveryInfo with setLastEvent and then throws
 * BareMetalRecoveryServiceException, so callers can read the event that explains the exception.
 */
package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError1;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError4;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError5;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError8;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.hypervisors.physical.bmr.core.services.exception.BareMetalRecoveryServiceException;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RefreshResourcesOperation {

    @Autowired
    private BackupService backupService;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private EventRenderingService eventRenderingService;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Fails with an exception, not a return value: the attachment check and the discovery call
     * each either succeed silently or leave an event on recoveryInfo and throw.
     */
    public void run(final RecoveryInfo recoveryInfo) throws BackupServiceException, BackupObjectServiceException, BareMetalRecoveryServiceException {

        BackupObject backupObject = (BackupObject) InventoryUtils.getExisting(gr, recoveryInfo.getBackupObjectVid());
        BackupRepository backupRepository = gr.reattach(backupObject.getRepository());
        // For a federated repository, the savepoint records which repository actually holds the
        // data, so the attachment check, the log line and the discovery below all run against that
        // repository.
        if (backupRepository.isFederatedRepository()) {
            Savepoint savepoint = (Savepoint) InventoryUtils.get(gr, recoveryInfo.getSavepointVid());
            backupRepository = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
        }

        alerter.l7info("physical.bmr.refresh.repository", new Object[]{recoveryInfo.getSessionUuid(), backupRepository.getName()});

        // Runs before discovery so that a detached repository is reported with its own detach
        // event instead of a generic discovery failure; if it throws, discovery is never
        // attempted.
        checkAttached(EventConstants.ACTIVITY.RECOVER_BACKUP, backupObject, backupRepository, recoveryInfo);

        try {
            backupService.discover(DiscoverBackupRepositoryRequest.buildSilentSyncRefresh(backupRepository));
        } catch (Exception e) {
            // The unavailable-transporter case is recognised by the end of the exception message
            // matching the enum constant name, e.g. a message ending in TRANSPORTER_UNAVAILABLE
            // selects BmrEventError1 naming the first transporter listed for the object and
            // savepoint; any other exception type or message gives BmrEventError4.
            if (e instanceof BackupServiceException && e.getMessage().endsWith(REPOSITORY_RESULT.TRANSPORTER_UNAVAILABLE.name())) {
                TransporterHost sTransporterHost = (TransporterHost) backupObjectService.getTransporters(backupObject, recoveryInfo.getSavepointVid()).toArray()[0];
                recoveryInfo.setLastEvent(new BmrEventError1(backupRepository, sTransporterHost, backupObject, describe(EventConstants.ACTIVITY.RECOVER_BACKUP, CommonConstants.HvType.PHYSICAL, InventoryTypeService.toVid(backupObject))));
            } else {
                recoveryInfo.setLastEvent(new BmrEventError4(null, backupRepository, null));
            }
            // Both branches set the event before this throw, so the wrapped cause and
            // recoveryInfo's last event always describe the same failure.
            throw new BareMetalRecoveryServiceException(e);
        }
    }

    /**
     * Returns true on every path that does not throw; a detached repository is signalled only by
     * the exception, after the matching event has been stored on recoveryInfo.
     */
    private boolean checkAttached(EventConstants.ACTIVITY operation, Identifiable sourceItem, BackupRepository repository, RecoveryInfo recoveryInfo) throws BareMetalRecoveryServiceException {

        //a repository whose transporter was auto-powered-off is not treated as detached
        if (repository.getTransporterHost() != null && repository.getTransporterHost().getStateInfo().getWasAutoPoweredOff()) {
            return true;
        }

        // When the attached flag is false, the event depends on how the repository was detached: a
        // user detach gives BmrEventError8, and any other detach gives BmrEventError5 carrying the
        // stored detach reason; the thrown message is that event's description.
        if (!repository.getStateInfo().getAttached()) {
            if (repository.getStateInfo().isDetachedByUser()) {
                recoveryInfo.setLastEvent(new BmrEventError8(sourceItem, repository, describe(operation, CommonConstants.HvType.PHYSICAL, InventoryTypeService.toVid(sourceItem))));
            } else {
                recoveryInfo.setLastEvent(new BmrEventError5(sourceItem, repository, describe(operation, CommonConstants.HvType.PHYSICAL, InventoryTypeService.toVid(sourceItem)), repository.getStateInfo().getDetachReason()));
            }
            throw new BareMetalRecoveryServiceException(recoveryInfo.getLastEvent().getDescription());
        }
        return true;
    }

    /**
     * All events in this class get their job description from here, for the given activity,
     * hypervisor type and source vid; being protected, a subclass can change the description
     * without touching the checks.
     */
    protected JobTypeDescriptor describe(EventConstants.ACTIVITY activity, CommonConstants.HvType hvType, String sourceVid) {
        return eventRenderingService.describe(activity, hvType, sourceVid);
    }

}
