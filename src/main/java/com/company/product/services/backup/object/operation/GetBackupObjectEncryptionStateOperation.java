/*
 * Derives a backup object's overall encryption state and password availability from the encryption
 * info of its savepoints. The single-object method loads the savepoints by owner id and fetches
 * each one's info separately. The batch method gathers every savepoint id, loads all the infos in
 * one call, and then runs the three-argument method per object with that preloaded map. Both
 * methods count encrypted savepoints and those not needing a password, and fromCounts turns the
 * counts into a response. canProvidePassword starts true and only changes for self backups.
 */
package com.company.product.services.backup.object.operation;

import static com.company.product.api.plugin.features.repository.RepositoryConstants.ENCRYPTION_PASSWORD_STATE.AVAILABLE;
import static com.company.product.api.plugin.features.repository.RepositoryConstants.ENCRYPTION_PASSWORD_STATE.NOT_APPLICABLE;
import static com.company.product.api.plugin.features.repository.RepositoryConstants.ENCRYPTION_PASSWORD_STATE.NOT_AVAILABLE;
import static com.company.product.api.plugin.features.repository.RepositoryConstants.ENCRYPTION_PASSWORD_STATE.PARTIALLY_AVAILABLE;
import static com.company.product.api.plugin.features.repository.RepositoryConstants.ENCRYPTION_STATE.ENCRYPTED;
import static com.company.product.api.plugin.features.repository.RepositoryConstants.ENCRYPTION_STATE.NOT_ENCRYPTED;
import static com.company.product.api.plugin.features.repository.RepositoryConstants.ENCRYPTION_STATE.PARTIALLY_ENCRYPTED;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.dto.ImmutablePair;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.dao.SavepointEncryptionServiceDao;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class GetBackupObjectEncryptionStateOperation {
    @Autowired
    private GenericResolver gr;

    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    public CheckEncryptionStateResponse getBackupObjectEncryptionState(BackupObject bo) {
        bo = gr.reattach(bo);
        // Savepoints are matched on backupObjectSavepointId, the owner id that
        // addOrUpdateSavepoint sets for non-self-backup objects.
        List<Savepoint> savepointList = gr.getMultipleByAttribute(Savepoint.class, null, "backupObjectSavepointId", bo.getId());

        Map<Savepoint, BackupEncryptionInfo> savepointEncryptionInfoMap = new HashMap<>();
        boolean canProvidePassword = true;
        boolean isSelfBackup = BackupObject.SOURCE_TYPE.SELF_BACKUP == bo.getSourceType();
        // A savepoint whose lookup throws SavepointServiceException is left out of the map but
        // still counted in total. With 3 savepoints, one failing and two encrypted, fromCounts
        // sees 3, 2 and reports PARTIALLY_ENCRYPTED.
        for (Savepoint sp : savepointList) {
            try {
                BackupEncryptionInfo savepointEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(sp, null);
                savepointEncryptionInfoMap.put(sp, savepointEncryptionInfo);
                // For self backups, the first encrypted savepoint whose salt equals its p-salt
                // sets the flag to false. The canProvidePassword guard then skips further checks,
                // so it stays false.
                if (savepointEncryptionInfo.isUseBackupEncryption() && canProvidePassword && isSelfBackup) {
                    canProvidePassword = !savepointEncryptionInfo.getSalt().equals(savepointEncryptionInfo.getPSalt());
                }
            } catch (SavepointServiceException ignore) {
                // ignore
            }
        }

        int encrypted = 0;
        int passwordAvailable = 0;

        for (BackupEncryptionInfo info : savepointEncryptionInfoMap.values()) {
            if (info.isUseBackupEncryption()) {
                encrypted++;
                // A password counts as available when encryption is on and no password is needed.
                if (isPasswordAvailable(info)) {
                    passwordAvailable++;
                }
            }
        }

        return fromCounts(savepointList.size(), encrypted, passwordAvailable, canProvidePassword);
    }

    /**
     * Computes the encryption states of several backup objects, loading the encryption infos
     * of all their savepoints at once.
     */
    public Map<Long, CheckEncryptionStateResponse> getBackupObjectEncryptionStates(Collection<BackupObject> bos, Map<Long, List<Savepoint>> savepointsByBoId) {
        // Ids are taken from every list in the map, including lists for objects that are not in
        // bos.
        List<Long> allSavepointIds = new ArrayList<>();
        for (List<Savepoint> sps : savepointsByBoId.values()) {
            for (Savepoint sp : sps) {
                allSavepointIds.add(sp.getId());
            }
        }

        Map<Long, SavepointEncryptionServiceDao.SavepointEncryptionInfo> spOptionsBySpId;
        try {
            // Unlike the per-savepoint path, a lookup failure here aborts the whole batch as an
            // unchecked exception.
            spOptionsBySpId = savepointEncryptionOptionsService.getSavepointEncryptionInfos(allSavepointIds);
        } catch (SavepointServiceException e) {
            throw new IllegalStateException(e);
        }


        Map<Long, CheckEncryptionStateResponse> result = new HashMap<>();
        for (BackupObject bo : bos) {
            // An object with no entry gets an empty list, so total is 0 and it reports
            // NOT_ENCRYPTED.
            List<Savepoint> sps = savepointsByBoId.getOrDefault(bo.getId(), Collections.emptyList());
            result.put(bo.getId(),
                    getBackupObjectEncryptionState(bo, sps, spOptionsBySpId)
            );
        }
        return result;
    }


    public CheckEncryptionStateResponse getBackupObjectEncryptionState(BackupObject bo, List<Savepoint> savepointList, Map<Long, SavepointEncryptionServiceDao.SavepointEncryptionInfo> spOptionsBySpId) {
        Map<Savepoint, BackupEncryptionInfo> savepointEncryptionInfoMap = new HashMap<>();
        boolean canProvidePassword = true;
        boolean isSelfBackup = BackupObject.SOURCE_TYPE.SELF_BACKUP == bo.getSourceType();
        for (Savepoint sp : savepointList) {
            try {
                // The preloaded info for this savepoint is passed, or null when there is no map or
                // no entry for its id.
                BackupEncryptionInfo savepointEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(sp, null,
                        isSelfBackup, spOptionsBySpId == null ? null : spOptionsBySpId.get(sp.getId()));
                savepointEncryptionInfoMap.put(sp, savepointEncryptionInfo);
                if (savepointEncryptionInfo.isUseBackupEncryption() && canProvidePassword && isSelfBackup) {
                    canProvidePassword = !savepointEncryptionInfo.getSalt().equals(savepointEncryptionInfo.getPSalt());
                }
            } catch (SavepointServiceException ignore) {
                // ignore
            }
        }

        int encrypted = 0;
        int passwordAvailable = 0;

        for (BackupEncryptionInfo info : savepointEncryptionInfoMap.values()) {
            if (info.isUseBackupEncryption()) {
                encrypted++;
                if (isPasswordAvailable(info)) {
                    passwordAvailable++;
                }
            }
        }

        return fromCounts(savepointList.size(), encrypted, passwordAvailable, canProvidePassword);
    }

    /**
     * Maps counts to a state pair, with the first flag true whenever any savepoint is encrypted.
     * With total 5: encrypted 5 and password 0, 2 or 5 give ENCRYPTED with NOT_AVAILABLE,
     * PARTIALLY_AVAILABLE or AVAILABLE. Encrypted 3 and password 3, 1 or 0 give
     * PARTIALLY_ENCRYPTED with AVAILABLE, PARTIALLY_AVAILABLE or NOT_AVAILABLE.
     */
    public CheckEncryptionStateResponse fromCounts(int total, int encrypted, int passwordAvailable, boolean canProvidePassword) {
        if (encrypted == 0) {
            return new CheckEncryptionStateResponse(false, new ImmutablePair<>(NOT_ENCRYPTED, NOT_APPLICABLE), canProvidePassword);
        } else {
            if (total == encrypted) {
                if (passwordAvailable == 0) {
                    return new CheckEncryptionStateResponse(true, new ImmutablePair<>(ENCRYPTED, NOT_AVAILABLE), canProvidePassword);
                } else if (encrypted == passwordAvailable) {
                    return new CheckEncryptionStateResponse(true, new ImmutablePair<>(ENCRYPTED, AVAILABLE), canProvidePassword);
                } else {
                    return new CheckEncryptionStateResponse(true, new ImmutablePair<>(ENCRYPTED, PARTIALLY_AVAILABLE), canProvidePassword);
                }
            } else if (total > encrypted) {
                if (encrypted == passwordAvailable) {
                    return new CheckEncryptionStateResponse(true, new ImmutablePair<>(PARTIALLY_ENCRYPTED, AVAILABLE), canProvidePassword);
                } else if (passwordAvailable > 0) {
                    return new CheckEncryptionStateResponse(true, new ImmutablePair<>(PARTIALLY_ENCRYPTED, PARTIALLY_AVAILABLE), canProvidePassword);
                } else {
                    return new CheckEncryptionStateResponse(true, new ImmutablePair<>(PARTIALLY_ENCRYPTED, NOT_AVAILABLE), canProvidePassword);
                }
            } else {
                // Reached only when encrypted exceeds total, which the counting loops above cannot
                // produce.
                return new CheckEncryptionStateResponse(false, new ImmutablePair<>(NOT_ENCRYPTED, NOT_APPLICABLE), canProvidePassword);
            }
        }
    }

    /**
     * Any Throwable from the info getters is logged and counted as no password, so one bad entry
     * does not abort the count.
     */
    private boolean isPasswordAvailable(BackupEncryptionInfo backupEncryptionInfo) {
        boolean isPasswordAvailable;
        try {
            isPasswordAvailable = backupEncryptionInfo.isUseBackupEncryption() && !backupEncryptionInfo.isNeedPassword();
        } catch (Throwable t) {
            alerter.error(t);
            isPasswordAvailable = false;
        }
        return isPasswordAvailable;
    }

}
