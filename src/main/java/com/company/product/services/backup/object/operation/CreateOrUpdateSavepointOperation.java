/*
 * Records a savepoint reported by a plugin against its backup object, in a transaction of its own.
 * addOrUpdateSavepoint reattaches the object and builds a Savepoint through create. create either
 * copies the fields directly for self backups or hands off to the integration keyed by the
 * object's hv type. The new savepoint is then appended, or an already attached one with the same
 * creation time is reused instead. The method then merges child object UUIDs, records federated
 * repository membership, renames the object after the savepoint and saves it. It runs
 * decryptHashByKms last and returns the savepoint. Any failure is rethrown as
 * BackupObjectServiceException, which rolls the new transaction back.
 */
package com.company.product.services.backup.object.operation;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.core.CustomOptions;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class CreateOrUpdateSavepointOperation {
    @Autowired
    protected GenericResolver gr;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    @Autowired
    @Qualifier("AlerterBackupLifecycle")
    private Alerter alerterBackupLifecycle;

    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    /**
     * REQUIRES_NEW suspends any caller transaction, so this work commits or rolls back
     * independently of it. Because the catch block rethrows every Throwable, the rollbackFor rule
     * always applies on failure.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public Savepoint addOrUpdateSavepoint(BackupObject backupObject, AbstractPluginSavepoint pluginSavepoint,
                                          BackupRepository br) throws BackupObjectServiceException {
        try {
            // The reattached instance replaces the parameter before its lazy collections, such as
            // the savepoint list, are read.
            backupObject = gr.reattach(backupObject);
            Savepoint sp = create(backupObject, pluginSavepoint);
            // sp is reassigned in the else branch, so the lambda needs this effectively final
            // copy.
            Savepoint finalSp = sp;
            boolean isSelfBackup = BackupObject.SOURCE_TYPE.SELF_BACKUP == backupObject.getSourceType();
            // Duplicates are detected by creation timestamp alone, not by UUID or name.
            Savepoint existingSp = backupObject.getSavepoints().
                    stream().
                    filter(s -> s.getCreated().equals(finalSp.getCreated())).findAny().orElse(null);
            if (existingSp == null) {
                // the savepoint was not added yet (e.g. by another thread), so we
                // are including it in the backup object as fresh addition
                BackupObjectStats backupObjectStats = backupObject.getStats();
                // A missing value on either side counts as zero. For example, stats consumed null
                // plus a savepoint consuming 500 gives 500, and 1000 plus 250 gives 1250.
                long newConsumed = backupObjectStats.getConsumed() != null ? backupObjectStats.getConsumed() : 0;
                newConsumed += sp.getConsumed() != null ? sp.getConsumed() : 0;
                backupObject.getSavepoints().add(sp);
                // set the updated consumed value
                backupObjectStats.setConsumed(newConsumed);
                alerter.l7info(CustomOptions.prefixedBy(backupObject), "services.bo.create.sp.added",
                        sp.getName(), sp.getUuid());
                alerterBackupLifecycle.l7info("services.bo.sp.lifecycle.discover", sp.getUuid(), backupObject.getUuid());
                // Encryption details are only looked up for non-self-backup objects that already
                // have a database id, and that id is also stored on the savepoint as its owner.
                if (!isSelfBackup && backupObject.getId() != null) {
                    sp.setBackupObjectSavepointId(backupObject.getId());
                    // log the savepoint's encryption details
                    CheckEncryptionStateResponse encryptionStateResponse = savepointEncryptionOptionsService.getSavepointEncryptionState(sp);
                    Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> spEncryptionState = encryptionStateResponse.getEncryptionState();
                    // The detail is logged only when the service returned a state pair.
                    if (spEncryptionState != null) {
                        alerter.l7info("services.backup.bos.create.succeeded.with.encryption.detail",
                                sp.getName(), sp.getUuid(), spEncryptionState.getOne().name(), spEncryptionState.getTwo().name());
                    }
                }
            } else {
                alerter.l7info(CustomOptions.prefixedBy(backupObject),
                        "services.bo.create.sp.added.other.thread", sp.getName(), sp.getUuid());
                // Since the savepoint is already added to the backup object, we will just use that
                sp = existingSp;
            }

            // Only top-level objects that are not self backups have their child hierarchy
            // refreshed.
            if (!backupObject.isChild() && !isSelfBackup) {
                @SuppressWarnings("unchecked")
                SavepointProcessingIntegration integration =
                        integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class)
                                .get(backupObject.getHvType());
                // Update the backup object's hierarchy with the child UUIDs taken from the
                // incoming Savepoint together with the already known ones
                List<String> savepointChildBackupObjectUuids = integration.getChildBackupObjectUuidsFromPluginSavepoint(pluginSavepoint);
                // The set drops UUIDs found in both sources. Incoming [a, b] and known [b, c]
                // become a, b, c, in no guaranteed order.
                Set<String> childBackupObjectUuids = new HashSet<>();
                if (savepointChildBackupObjectUuids != null) {
                    childBackupObjectUuids.addAll(savepointChildBackupObjectUuids);
                }
                if (!backupObject.getChildBackupObjectUuidList().isEmpty()) {
                    childBackupObjectUuids.addAll(backupObject.getChildBackupObjectUuidList());
                }
                backupObject.setChildBackupObjectUuids(new ArrayList<>(childBackupObjectUuids));
            }

            // For a federation member, the savepoint keeps both the member repository id and the
            // federation id. The member is added to the object's list once, matched by id.
            if (br.isFederatedRepositoryMember()) {
                sp.setActualRepositoryId(br.getId());
                sp.setFederatedRepositoryId(br.getFederatedRepositoryId());
                if (backupObject.getFederatedRepositoryMembers().
                        stream().
                        noneMatch(frm -> frm.getId().equals(br.getId()))) {
                    backupObject.getFederatedRepositoryMembers().add(br);
                }
            }

            // When an existing savepoint was reused, the object takes that savepoint's name.
            backupObject.setName(sp.getName());
            // Flushing writes the pending object changes inside this transaction before the hash
            // step and the return.
            gr.saveAndFlush(backupObject);
            // a point whose hash AWS KMS wrapped keeps it unwrapped, so it opens without the password
            savepointEncryptionOptionsService.decryptHashByKms(sp);
            // The returned savepoint may be the one already attached rather than the freshly built
            // one.
            return sp;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Builds an unsaved Savepoint for the object's source type and does not attach it. Self
     * backups get neutral check and removal states, no checked value, and metadata bytes decoded
     * as UTF-8, or null when absent. The listed cloud, VM and file-level types delegate to the
     * integration registered for the object's hv type. Any other type throws
     * FeatureNotSupportedException.
     */
    public Savepoint create(BackupObject bo,
                                     AbstractPluginSavepoint psp) throws BackupServiceException {
        Savepoint savepoint;
        switch (bo.getSourceType()) {
            case SELF_BACKUP:
                savepoint = new Savepoint()
                        .setUuid(psp.getUuid())
                        .setName(psp.getName())
                        .setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()))
                        .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                        .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                        .setChecked(null)
                        .setCreated(psp.getCreated())
                        .setMetadata(psp.getSourceItemMetadata() == null ? null :
                                new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8));
                break;
            case OUTLOOK:
            case OUTLOOK_USER:
            case OUTLOOK_OTHER:
            case ONE_DRIVE:
            case O365_GROUP:
            case O365_TEAMS:
            case SHARE_POINT:
            case SHARE_POINT_GROUP:
            case SHARE_POINT_PERSONAL:
            case VCLOUD_VAPP:
            case VCLOUD_VM:
            case VM_BACKUP:
            case FILE_LEVEL:
                // The integration is chosen by hv type, not by source type, so every listed source
                // type shares the same lookup.
                @SuppressWarnings("unchecked")
                SavepointProcessingIntegration integration =
                        integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class)
                                .get(bo.getHvType());
                savepoint = integration.wrapSavepoint(bo, psp);
                break;
            default:
                throw new FeatureNotSupportedException("unsupported source type: " + bo.getSourceType());
        }
        return savepoint;
    }
}
