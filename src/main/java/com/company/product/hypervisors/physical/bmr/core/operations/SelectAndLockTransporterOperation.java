/*
 * Reserves what a bare-metal recovery session needs on the source side: it locks the savepoint for
 * processing, checks that the backup object's transporter is alive and answers a ping, and then
 * asks for transporter load sized by the number of mapped disks. On success the response carries
 * the source and target transporter infos, the allocated load, the load request id and the lock
 * container, so the lock and the load stay held after return. On failure it returns a fail
 * response instead of throwing; the lock and ping failures also record a BmrEvent on the
 * RecoveryInfo, and the catch block releases the lock and any satisfied load. The selection hooks
 * of AbstractTransporterSelectionService are overridden to return null, because this flow takes
 * the transporter directly from the backup object.
 */
package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.bmr.core.call.SelectAndLockTransportersResponse;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError1;
import com.company.product.hypervisors.physical.bmr.core.events.BmrEventError6;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.call.PingTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SelectAndLockTransporterOperation extends AbstractTransporterSelectionService {

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private BackupService backupService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Every savepoint lock taken by this operation is requested under this one owner, so the lock
     * service shows the same owner name whichever session holds it.
     */
    private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("BMR - Select and lock transporter");

    /**
     * Passed unchanged as the timeout argument of the non-job load request; when the wait runs
     * out, the response comes back as TIMED_OUT.
     */
    protected static final int TRANSPORTER_LOAD_TIMEOUT = 11;

    public SelectAndLockTransportersResponse run(final RecoveryInfo recoveryInfo) {
        return assignTransporterLoad(recoveryInfo);
    }

    /**
     * Order matters: the savepoint is locked before the transporter is checked or loaded, and each
     * early exit after the lock releases what it holds through lockService or the catch block,
     * except where noted below.
     */
    private SelectAndLockTransportersResponse assignTransporterLoad(final RecoveryInfo recoveryInfo) {
        LockContainer lockContainer = null;
        AssignTransporterLoadResponse loadResponse = null;
        try {

            alerter.l7info("physical.bmr.select.transporters.starting", new Object[]{recoveryInfo.getSessionUuid()});

            Savepoint sp = (Savepoint) InventoryUtils.getExisting(gr, recoveryInfo.getSavepointVid());
            BackupObject backupObject = (BackupObject) InventoryUtils.getExisting(gr, recoveryInfo.getBackupObjectVid());
            BackupRepository br = backupRepositoryService.getActualBackupRepository(backupObject, recoveryInfo.getSavepointVid());

            // The source transporter is the first element of the transporters returned for this
            // object and savepoint, and diskCount (the number of entries in the disks mapping)
            // later becomes the amount of load requested.
            TransporterHost sTransporterHost = (TransporterHost) backupObjectService.getTransporters(backupObject, recoveryInfo.getSavepointVid()).toArray()[0];
            int diskCount = recoveryInfo.getDisksMapping().size();

            lockContainer = backupService.lockSavepointForProcessing(sp, backupObject, DEFAULT_LOCK_OWNER, false, false,
                    LockingConstants.LOCK_REASON.BARE_METAL_RECOVERY);

            // If any lock was refused, BmrEventError6 records the lock container, and the logged
            // and returned reason names the blocking owner when one is known: with no blocking
            // info or no owner, key reason1 is used with a null argument; otherwise key reason2
            // gets the owner's name.
            if (!lockContainer.areAllGranted()) {

                recoveryInfo.setLastEvent(new BmrEventError6(backupObject, backupObject, lockContainer, describe(EventConstants.ACTIVITY.RECOVER_BACKUP, CommonConstants.HvType.PHYSICAL, InventoryTypeService.toVid(backupObject))));
                BlockingLockInfo blockingLockInfo = lockContainer.getFirstBlockingLockInfo();
                boolean hasNoBlockingOwner = blockingLockInfo == null || blockingLockInfo.getLockOwner() == null;
                String key = hasNoBlockingOwner ? "services.jobrunner.jo.action.lock.reason1" : "services.jobrunner.jo.action.lock.reason2";
                String reason = Lang.get(key, new Object[]{hasNoBlockingOwner ? null : blockingLockInfo.getLockOwner().getName()});
                alerter.error(reason);
                return SelectAndLockTransportersResponse.fail(false, reason);
            }

            // The transporter host is reattached before it is pinged and checked, and before its
            // id and name are read for the load request and messages.
            sTransporterHost = gr.reattach(sTransporterHost);

            PingTransporterResponse pingTransporterResponse = transporterService.ping(new PingTransporterRequest().setTransporterHost(sTransporterHost));
            // The transporter must pass both the inherited liveness check and the ping without
            // error; if either fails, BmrEventError1 is recorded and the savepoint lock is
            // released before the fail response is returned.
            if (!isTransporterAlive(sTransporterHost, null) || pingTransporterResponse.getError() != null) {
                recoveryInfo.setLastEvent(new BmrEventError1(br, sTransporterHost, backupObject, describe(EventConstants.ACTIVITY.RECOVER_BACKUP, CommonConstants.HvType.PHYSICAL, InventoryTypeService.toVid(backupObject))));
                lockService.unlock(lockContainer);
                return SelectAndLockTransportersResponse.fail(false);
            }

            // The load is keyed by transporter id and asks for one GENERIC_TASK unit per mapped
            // disk; for example, three mapped disks on transporter 42 produce {42: {GENERIC_TASK:
            // 3}}.
            Map<Long, LoadDetailsRequestHolder> mapLoad = new HashMap<>();
            mapLoad.put(sTransporterHost.getId(), new LoadDetailsRequestHolder(CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount)));

            // This listener never reports stopped, so the load request is never cancelled from
            // this side and waits until it is satisfied or times out.
            StopListener transportLoadStopListener = new DefaultStopListener() {
                @Override
                public boolean isStopped() {
                    return false;
                }
            };

            // The request description shown for the load combines the session uuid and the backup
            // object name and is tied to the backup object's id.
            AssignTransporterNonJobLoadRequest loadRequest = new AssignTransporterNonJobLoadRequest(mapLoad, TRANSPORTER_LOAD_TIMEOUT,
                    transportLoadStopListener, new RequestDescription(Lang.get("physical.bmr.transporter.load.title",
                    new Object[]{recoveryInfo.getSessionUuid(), backupObject.getName()}), backupObject.getId()), true);

            loadResponse = transporterService.assignTransporterNonJobLoad(loadRequest);

            // A timed-out wait and any other result that is not SATISFIED are both thrown as
            // TransporterSelectionException, so they reach the catch block, which unlocks the
            // savepoint and returns a fail response.
            if (loadResponse.getResult() == AssignTransporterLoadResponse.RESULT.TIMED_OUT) {
                I18nKey message = Lang.toKey("physical.bmr.transporter.load.full", recoveryInfo.getSessionUuid(), sTransporterHost.getName());
                throw new TransporterSelectionException(message);
            }

            if (loadResponse.getResult() != AssignTransporterLoadResponse.RESULT.SATISFIED) {
                I18nKey message = Lang.toKey("physical.bmr.transporter.load.not.satisfied", recoveryInfo.getSessionUuid(), loadResponse.getResult());
                throw new TransporterSelectionException(message);
            }

            alerter.l7info("physical.bmr.transporter.load.satisfied", new Object[]{recoveryInfo.getSessionUuid(), loadResponse.getRequestId()});

            TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(sTransporterHost);
            // The target transporter is not selected here; it is whatever the RecoveryInfo already
            // carries, and only the source side comes from this operation.
            TransporterHostInfo targetTransporterInfo = recoveryInfo.getTransporterHostInfo();

            alerter.l7info("physical.bmr.select.transporters.result", new Object[]{recoveryInfo.getSessionUuid(), sourceTransporterInfo.toString(), targetTransporterInfo.toString()});
            // The success response hands over the lock container, the allocated load and the
            // request id, which are what is needed to later unlock the savepoint and remove the
            // load.
            return SelectAndLockTransportersResponse.success(sourceTransporterInfo, targetTransporterInfo, loadResponse.getAllocatedLoad(), loadResponse.getRequestId(), lockContainer);
        } catch (Throwable t) {
            alerter.error(t);
            lockService.unlock(lockContainer);
            if (loadResponse != null && loadResponse.getResult() == AssignTransporterLoadResponse.RESULT.SATISFIED) {
                transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(loadResponse.getRequestId()));
            }
            return SelectAndLockTransportersResponse.fail(false);
        }
    }

    /**
     * All six selection hooks return null, because this operation takes the transporter from the
     * backup object's transporter list instead of resolving hosts, parents or LU objects.
     */
    @Override
    protected Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected Identifiable[] getTargetLuObjects(Identifiable targetLuObject) throws TransporterSelectionException {
        return null;
    }
}
