/*
 * Manages the backup encryption data of savepoints. Stored encryption rows are read through the
 * DAO and generic resolver, BackupEncryptionInfo is rebuilt from the savepoint's JSON metadata,
 * and password hashes are derived with AesUtils. In getSavepointEncryptionInfo a stored row wins
 * over metadata; failing that, a supplied credential's password is hashed with the metadata salt
 * and IV, and otherwise the info is flagged as needing a password. Optional KMS wrapping of the
 * hash depends on settings, and decryptHashByKms unwraps a wrapped hash and saves it as a row. The
 * state queries build on getSavepointEncryptionInfo(sp, null), and failures are either wrapped in
 * SavepointServiceException or alerted with a fallback value.
 */
package com.company.product.services.savepoint.core;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.BackupEncryptionMetadata;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.services.RegionService;
import com.company.product.hypervisors.aws.encryption.core.model.KmsKey;
import com.company.product.hypervisors.aws.encryption.core.services.KmsKeyService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.credential.core.services.CredentialService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.call.CheckNodeEncryptionStateResponse;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.summary.facade.util.EncryptionContext;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.dao.SavepointEncryptionServiceDao;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointEncryptionOptions;
import com.company.product.services.savepoint.util.EncryptionUtils;
import com.company.product.services.selfbackup.core.SelfBackupMetadata;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterVersionService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.encryption.AesUtils;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose fields are all injected collaborators, so no per-call state is held between
 * calls.
 */
@Service
public class SavepointEncryptionOptionsService {

    /**
     * Receives errors that are swallowed or rethrown below, plus l7info progress events for the
     * KMS update and decrypt steps.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private CredentialService credentialService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private KmsKeyService kmsKeyService;

    @Autowired
    private RegionService regionService;

    @Autowired
    private BackupObjectService backupObjectService;

    @Autowired
    private SavepointEncryptionServiceDao savepointEncryptionServiceDao;

    /**
     * Returns the password id recorded for the savepoint's id; any Throwable, including runtime
     * errors, is wrapped so callers deal with a single checked type.
     */
    @Transactional(readOnly = true)
    public Long getCredentialId(Savepoint savepoint) throws SavepointServiceException {
        try {
            return savepointEncryptionServiceDao.getPasswordId(savepoint.getId());
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Reads the stored encryption row for one savepoint; the overload below treats a null result
     * as "no stored row" and falls back to the metadata.
     */
    @Transactional(readOnly = true)
    public SavepointEncryptionServiceDao.SavepointEncryptionInfo getSavepointEncryptionInfo(Savepoint savepoint) throws SavepointServiceException {
        try {
            return savepointEncryptionServiceDao.getSavepointEncryptionInfo(savepoint.getId());
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * A null or empty input returns an empty map without querying; otherwise results from every
     * batch are merged into one map keyed by savepoint id.
     */
    @Transactional(readOnly = true)
    public Map<Long, SavepointEncryptionServiceDao.SavepointEncryptionInfo> getSavepointEncryptionInfos(Collection<Long> savepointIds) throws SavepointServiceException {
        Map<Long, SavepointEncryptionServiceDao.SavepointEncryptionInfo> result = new HashMap<>();
        if (savepointIds == null || savepointIds.isEmpty()) {
            return result;
        }
        try {
            // Copies into a list so subList can slice any Collection type; duplicate ids in the
            // input simply produce repeated keys in the merged map.
            List<Long> ids = new ArrayList<>(savepointIds);
            // query in batches of 1000 ids
            for (int i = 0; i < ids.size(); i += 1000) {
                // Clamps the last slice, e.g. 2500 ids are queried as [0,1000), [1000,2000) and
                // [2000,2500).
                int end = Math.min(i + 1000, ids.size());
                result.putAll(savepointEncryptionServiceDao.getSavepointEncryptionInfos(ids.subList(i, end)));
            }
            return result;
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public SavepointEncryptionOptions getSavepointEncryptionOptions(Savepoint savepoint) throws SavepointServiceException {
        try {
            // Looks up the options entity by its savepointId attribute, using the savepoint's id.
            return gr.getSingleByAttribute(SavepointEncryptionOptions.class, null, "savepointId", savepoint.getId());
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * True when an encryption row exists for the savepoint; decryptHashByKms uses this to avoid
     * creating a second row.
     */
    @Transactional(readOnly = true)
    public boolean hasSavepointEncryption(Savepoint savepoint) throws SavepointServiceException {
        try {
            return savepointEncryptionServiceDao.hasSavepointEncryptionInfo(savepoint.getId());
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Carries no transactional annotation of its own, so it joins a transaction that is already
     * active around the call.
     */
    public SavepointEncryptionOptions save(SavepointEncryptionOptions savepointEncryptionOptions) throws SavepointServiceException {
        try {
            return gr.save(savepointEncryptionOptions);
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Builds encryption info for a new backup from a stored credential: two independent hash sets
     * are derived from the same password, one in the main fields and one in the P-prefixed fields.
     * Returns null after alerting if any step throws, so callers must handle a null result.
     */
    public BackupEncryptionInfo createSavepointEncryptionInfo(Long passwordId) {
        try {
            BackupEncryptionInfo backupEncryptionInfo = new BackupEncryptionInfo();

            // KMS wrapping is off unless this setting is true; only then is the key id read from
            // the "user.manage.kms.key" setting and resolved.
            boolean isUsedEncryptionService = settingsService.getBooleanValue("user.manage.using.backup.encryption", false);
            KmsKey kmsKey = isUsedEncryptionService ? kmsKeyService.get(settingsService.getLongValue("user.manage.kms.key", null)) : null;

            Credential cre = credentialService.get(passwordId);
            String password = cre.getPassword();

            // Null salt and IV leave their choice to AesUtils.encryptPassword; the values it used
            // are read back from aesData so they can be stored with the hash.
            Pair<AesUtils.EncryptionParameters, String> encryptionPair = createEncryption(password, null, null);
            AesUtils.EncryptionParameters aesData = encryptionPair.getOne();
            String hashWithPassword = encryptionPair.getTwo();

            // Stored as Base64 strings; the re-hashing paths decode them with commons-codec before
            // calling createEncryption again, so both encodings must stay compatible.
            String salt = Base64.getEncoder().encodeToString(aesData.getSalt());
            String iv = Base64.getEncoder().encodeToString(aesData.getIv());

            backupEncryptionInfo
                    .setHash(hashWithPassword)
                    .setSalt(salt)
                    .setIv(iv);

            // Fills PHash, PSalt and PIv from a second call with fresh parameters; a failure there
            // is only alerted, which leaves those fields unset.
            createOtherHashWithPassword(password, backupEncryptionInfo);

            // Only the main hash is wrapped by KMS; the P-prefixed set is left as computed.
            if (kmsKey != null) {
                updateKmsInfoBackupEncryption(kmsKey, hashWithPassword, backupEncryptionInfo);
            }

            return backupEncryptionInfo;

        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    @Transactional(readOnly = true)
    public BackupEncryptionInfo getSavepointEncryptionInfo(Savepoint sp, @N Long encryptionPasswordId) throws SavepointServiceException {
        try {
            boolean isSelfBackup = isSelfBackup(sp.getBackupObjectSavepointId());
            SavepointEncryptionServiceDao.SavepointEncryptionInfo spOptions = getSavepointEncryptionInfo(sp);
            return getSavepointEncryptionInfo(sp, encryptionPasswordId, isSelfBackup, spOptions);
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Precedence: a stored row overrides the metadata; otherwise a given password id recomputes
     * the hash; otherwise metadata that shows encryption is flagged as needing a password.
     * Example: with no row and password id 7, credential 7's password is hashed with the salt and
     * IV already in the metadata, and only the hash field is replaced.
     */
    public BackupEncryptionInfo getSavepointEncryptionInfo(Savepoint sp, @N Long encryptionPasswordId,
                                                           boolean isSelfBackup, @N SavepointEncryptionServiceDao.SavepointEncryptionInfo spOptions) throws SavepointServiceException {
        try {
            BackupEncryptionInfo backupEncryptionInfo = convertSavepointMetadata(sp, isSelfBackup);
            // Only hash, salt, IV, compression flag and backup id come from the row; the
            // P-prefixed fields, KMS fields and encryption flag stay as read from the metadata.
            if (spOptions != null) {

                backupEncryptionInfo
                        .setHash(spOptions.hash())
                        .setSalt(spOptions.salt())
                        .setIv(spOptions.iv())
                        .setCompressionFlag(spOptions.compressionFlag())
                        .setBackupId(spOptions.backupId());
                return backupEncryptionInfo;
            } else if (encryptionPasswordId != null) {
                try {
                    Credential credential = credentialService.get(encryptionPasswordId);
                    String password = credential.getPassword();
                    String salt = backupEncryptionInfo.getSalt();
                    String iv = backupEncryptionInfo.getIv();
                    // Reusing the metadata's salt and IV means the same password yields the same
                    // hash string that was produced when those parameters were first used.
                    String hash = createEncryption(password,
                            org.apache.commons.codec.binary.Base64.decodeBase64(salt),
                            org.apache.commons.codec.binary.Base64.decodeBase64(iv)).getTwo();
                    backupEncryptionInfo.setHash(hash);
                    return backupEncryptionInfo;
                } catch (Throwable t) {
                    alerter.error(t);
                    // The credential failure becomes a JobRunnerException naming the savepoint
                    // description; the outer catch then wraps it in SavepointServiceException.
                    throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.backup.encryption.no.selected.password", sp.getDescription()));
                }
            } else if (EncryptionUtils.isExistingEncryptionCondition(backupEncryptionInfo)) {
                backupEncryptionInfo.setNeedPassword(true);
                return backupEncryptionInfo;
            } else {
                return backupEncryptionInfo;
            }
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Mutates the given info in place and persists nothing; the caller must save it.
     */
    public void updateSavepointEncryptedKmsInfo(BackupEncryptionInfo backupEncryptionInfo) throws SavepointServiceException {
        try {
            alerter.l7info("aws.kms.event.update.backup.encryption.kms.info.checking");
            boolean isUsedEncryptionService = settingsService.getBooleanValue("user.manage.using.backup.encryption", false);
            KmsKey kmsKey = isUsedEncryptionService ? kmsKeyService.get(settingsService.getLongValue("user.manage.kms.key", null)) : null;

            if (kmsKey != null) {
                // Compares the recorded getKmsUuid() with the configured key's getKmsKey() and
                // re-wraps the current main hash only when they differ.
                if (!Objects.equals(backupEncryptionInfo.getKmsUuid(), kmsKey.getKmsKey())) {
                    alerter.l7info("aws.kms.event.update.backup.encryption.kms.info.updating");
                    updateKmsInfoBackupEncryption(kmsKey, backupEncryptionInfo.getHash(), backupEncryptionInfo);
                }
            } else {
                // With KMS disabled or no key resolved, all four KMS fields are cleared so the
                // info carries no KMS data.
                alerter.l7info("aws.kms.event.update.backup.encryption.kms.info.null");
                backupEncryptionInfo
                        .setKHash(null)
                        .setKmsUuid(null)
                        .setAccountUuid(null)
                        .setRegionUuid(null);
            }

        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Acts only when the savepoint has no stored encryption row; noRollbackFor keeps errors from
     * marking the transaction for rollback.
     */
    @Transactional(readOnly = false, noRollbackFor = Throwable.class)
    public void decryptHashByKms(Savepoint sp) throws SavepointServiceException {
        if (!this.hasSavepointEncryption(sp)) {
            decryptHashByKms(sp, this.isSelfBackup(sp.getBackupObjectSavepointId()), false);
        }
    }

    /**
     * The hasEncryption flag lets callers skip the work, yet the existence check is repeated below
     * before anything is written.
     */
    @Transactional(readOnly = false, noRollbackFor = Throwable.class)
    public void decryptHashByKms(Savepoint sp, boolean isSelfBackup, boolean hasEncryption) throws SavepointServiceException {

        if (!hasEncryption) {
            BackupEncryptionInfo backupEncryptionInfo = convertSavepointMetadata(sp, isSelfBackup);

            // Proceeds only when the metadata holds KMS info and no row exists yet, so a second
            // call does not add another row.
            if (!EncryptionUtils.isEmptyKmsKeyInfo(backupEncryptionInfo) && !this.hasSavepointEncryption(sp)) {

                alerter.l7info("aws.kms.savepoint.decrypt.hash.start", sp.getUuid(), sp.getId());
                try {
                    // Replaces the hash with the KMS-unwrapped value, so the row saved next holds
                    // the plain hash that later lookups prefer over the metadata.
                    generateNewHashByKmsInfo(backupEncryptionInfo);

                    // The password id is null because the hash came from KMS rather than from a
                    // stored credential.
                    SavepointEncryptionOptions spOptions =
                            this.createSavepointEncryptionOptions(backupEncryptionInfo, sp, null);

                    this.save(spOptions);
                    alerter.l7info("aws.kms.savepoint.decrypt.hash.done", sp.getUuid(), sp.getId());
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    @Transactional(readOnly = true)
    public boolean isMatchedPasswordSavepoint(Savepoint sp, Long passwordId) throws SavepointServiceException {
        try {
            BackupEncryptionInfo backupEncryptionInfo = getSavepointEncryptionInfo(sp, null);

            if (backupEncryptionInfo == null) return false;
            if (!backupEncryptionInfo.isUseBackupEncryption()) return false;

            Credential credential = credentialService.get(passwordId);
            String password = credential.getPassword();
            String pSalt;
            String pIv;
            String pHash;

            // Self backups are checked against the main set; other savepoints against the
            // P-prefixed set, which comes from the metadata even when a stored row exists.
            if (isSelfBackup(sp.getBackupObjectSavepointId())) {
                pSalt = backupEncryptionInfo.getSalt();
                pIv = backupEncryptionInfo.getIv();
                pHash = backupEncryptionInfo.getHash();
            } else {
                pSalt = backupEncryptionInfo.getPSalt();
                pIv = backupEncryptionInfo.getPIv();
                pHash = backupEncryptionInfo.getPHash();
            }

            // A missing value cannot be re-hashed, so it is an error rather than a mismatch; the
            // exception is wrapped again by the catch below.
            if (pSalt == null || pIv == null || pHash == null) {
                throw new SavepointServiceException(Lang.get("services.jobrunner.jo.action.backup.encryption.miss.attribute"));
            }

            String hashWithPassword = createEncryption(password,
                    org.apache.commons.codec.binary.Base64.decodeBase64(pSalt),
                    org.apache.commons.codec.binary.Base64.decodeBase64(pIv)).getTwo();
            // Exact string match of the Base64 salt-plus-cipher encoding produced by
            // createEncryption.
            return pHash.equals(hashWithPassword);
        } catch (Exception e) {
            throw new SavepointServiceException(e);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public Pair<Boolean, Boolean> verifySavepointEncryptionMetadata(Savepoint sp) throws SavepointServiceException {
        try {
            boolean isCorrupted = false;
            boolean isNecessaryEncryptionPassword = false;
            BackupEncryptionInfo backupEncryptionInfo = getSavepointEncryptionInfo(sp, null);

            // A savepoint that needs a password is reported as such and is not examined for
            // corruption.
            if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
                isNecessaryEncryptionPassword = true;
            } else if (EncryptionUtils.isCorruptedSavepoint(backupEncryptionInfo)) {
                sp = gr.reattach(sp);
                // Records the check time along with the state, and saveAndFlush writes it before
                // the pair is returned.
                sp.setCheckState(Savepoint.CHECK_STATE.CORRUPTED)
                        .setChecked(DatetimeUtils.getCurrentDatetime());
                gr.saveAndFlush(sp);
                isCorrupted = true;
            }
            // Returns (isCorrupted, isNecessaryEncryptionPassword); at most one of them is true.
            return new ImmutablePair<>(isCorrupted, isNecessaryEncryptionPassword);
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public CheckNodeEncryptionStateResponse checkEncryptedSavepointsState(Long boId) {
        try {
            List<Savepoint> savepoints = new ArrayList<>();
            BackupObject bo = gr.get(BackupObject.class, boId);
            if (bo != null) {
                savepoints.addAll(bo.getSavepoints());
            }

            if (savepoints.isEmpty()) {
                return new CheckNodeEncryptionStateResponse(false, false, false, false, 0);
            }

            int encryptedCount = 0;
            boolean hasInvalidEncryptedSavepoint = false;
            boolean latestSavepointEncrypted = false;
            // The latest savepoint is taken as the last element in the order getSavepoints
            // returns.
            Savepoint latestSavepoint = savepoints.get(savepoints.size() - 1);
            for (Savepoint sp : savepoints) {
                BackupEncryptionInfo backupEncryptionInfo = getSavepointEncryptionInfo(sp, null);
                if (backupEncryptionInfo.isUseBackupEncryption()) {
                    encryptedCount++;
                    // Set once on the first encrypted savepoint that needs a password; the extra
                    // check only skips reassigning it.
                    if (backupEncryptionInfo.isNeedPassword() && !hasInvalidEncryptedSavepoint) {
                        hasInvalidEncryptedSavepoint = true;
                    }
                    // Reassigned on each encrypted savepoint, but because the latest is the final
                    // element the result reflects whether it is encrypted. Example: three
                    // savepoints with the first and third encrypted give count 2, all-encrypted
                    // false, latest-encrypted true.
                    latestSavepointEncrypted = latestSavepoint.getId().equals(sp.getId());
                }
            }
            // Arguments: any encrypted, all encrypted, any needing a password, latest encrypted,
            // encrypted count.
            return new CheckNodeEncryptionStateResponse(encryptedCount > 0, encryptedCount == savepoints.size(), hasInvalidEncryptedSavepoint, latestSavepointEncrypted, encryptedCount);
        } catch (Throwable ignore) {
            return new CheckNodeEncryptionStateResponse(false, false, false, false, 0);
        }
    }

    /**
     * Derives the P-prefixed hash set from the same password with a separate createEncryption
     * call.
     */
    private void createOtherHashWithPassword(String password, BackupEncryptionInfo backupEncryptionInfo) {
        try {
            Pair<AesUtils.EncryptionParameters, String> encryptionPair = createEncryption(password, null, null);
            AesUtils.EncryptionParameters aesData = encryptionPair.getOne();
            String otherHashWithPassword = encryptionPair.getTwo();

            String salt = Base64.getEncoder().encodeToString(aesData.getSalt());
            String iv = Base64.getEncoder().encodeToString(aesData.getIv());

            backupEncryptionInfo.setPHash(otherHashWithPassword);
            backupEncryptionInfo.setPSalt(salt);
            backupEncryptionInfo.setPIv(iv);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Transactional(readOnly = true)
    public CheckEncryptionStateResponse getSavepointEncryptionState(Savepoint savepoint) {
        try {
            BackupEncryptionInfo backupEncryptionInfo = getSavepointEncryptionInfo(savepoint, null);
            if (!backupEncryptionInfo.isUseBackupEncryption()) {
                return new CheckEncryptionStateResponse();
            }
            Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> encryptionState = getEncryptionStateEncryptionPasswordStatePair(backupEncryptionInfo);
            boolean canProvidePassword = true;
            // For self backups a password can be supplied only when the main and P salts differ;
            // convertSavepointMetadata copies the same top-level salt into both when no hash is
            // embedded, which makes this false.
            if (isSelfBackup(savepoint.getBackupObjectSavepointId())) {
                canProvidePassword = !backupEncryptionInfo.getSalt().equals(backupEncryptionInfo.getPSalt());
            }
            return new CheckEncryptionStateResponse(backupEncryptionInfo.isUseBackupEncryption(), encryptionState, canProvidePassword);
        } catch (Throwable t) {
            alerter.error(t);
            return new CheckEncryptionStateResponse();
        }
    }

    /**
     * The encryption state is ENCRYPTED in both branches; only the password state varies with
     * needPassword.
     */
    private static Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> getEncryptionStateEncryptionPasswordStatePair(BackupEncryptionInfo backupEncryptionInfo) {
        Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> encryptionState;
        if (!backupEncryptionInfo.isNeedPassword()) {
            encryptionState = new ImmutablePair<>(RepositoryConstants.ENCRYPTION_STATE.ENCRYPTED, RepositoryConstants.ENCRYPTION_PASSWORD_STATE.AVAILABLE);
        } else {
            encryptionState = new ImmutablePair<>(RepositoryConstants.ENCRYPTION_STATE.ENCRYPTED, RepositoryConstants.ENCRYPTION_PASSWORD_STATE.NOT_AVAILABLE);
        }
        return encryptionState;
    }

    @Transactional(readOnly = true)
    public boolean isEncrypted(Savepoint savepoint) {
        try {
            BackupEncryptionInfo backupEncryptionInfo = getSavepointEncryptionInfo(savepoint, null);
            return backupEncryptionInfo.isUseBackupEncryption();
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Encrypts the password with its own derived cipher and returns the parameters used together
     * with Base64(salt followed by cipher output). For example, a 16-byte salt and 32-byte output
     * give 48 bytes, encoded as 64 characters. The IV is not part of the string, so it has to be
     * stored separately. Returns null after alerting on failure.
     */
    private Pair<AesUtils.EncryptionParameters, String> createEncryption(String password, @N byte[] salt, @N byte[] iv) {
        try {
            AesUtils.EncryptionParameters aesData = AesUtils.encryptPassword(password, salt, iv);

            byte[] hash = aesData.getCipher().doFinal(password.getBytes(StandardCharsets.UTF_8));
            byte[] cipherTextWithIvSalt = ByteBuffer.allocate(aesData.getSalt().length + hash.length)
                    .put(aesData.getSalt())
                    .put(hash)
                    .array();
            String hashWithPassword = Base64.getEncoder().encodeToString(cipherTextWithIvSalt);

            return new ImmutablePair<>(aesData, hashWithPassword);

        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * Builds a new, unsaved options entity; added and updated come from two separate
     * getCurrentDatetime calls.
     */
    public SavepointEncryptionOptions createSavepointEncryptionOptions(BackupEncryptionInfo backupEncryptionInfo, Savepoint sp, @N Long passwordId) {
        return new SavepointEncryptionOptions()
                .setSavepointId(sp.getId())
                .setUuid(sp.getUuid())
                .setPasswordId(passwordId)
                .setHash(backupEncryptionInfo.getHash())
                .setSalt(backupEncryptionInfo.getSalt())
                .setIv(backupEncryptionInfo.getIv())
                .setCompressionFlag(backupEncryptionInfo.getCompressionFlag())
                .setBackupId(backupEncryptionInfo.getBackupId())
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
    }

    /**
     * Overwrites the fields of an existing entity, keeping its uuid and added time and refreshing
     * only updated.
     */
    public SavepointEncryptionOptions updateSavepointEncryptionOptions(SavepointEncryptionOptions spOptions, BackupEncryptionInfo backupEncryptionInfo,
                                                                       Savepoint sp, @N Long passwordId) {
        return spOptions.setSavepointId(sp.getId())
                .setPasswordId(passwordId)
                .setHash(backupEncryptionInfo.getHash())
                .setSalt(backupEncryptionInfo.getSalt())
                .setIv(backupEncryptionInfo.getIv())
                .setCompressionFlag(backupEncryptionInfo.getCompressionFlag())
                .setBackupId(backupEncryptionInfo.getBackupId())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
    }

    /**
     * Never returns null: parse failures are alerted and leave an empty info, and the encryption
     * chain state is set to NORMAL on every path.
     */
    public BackupEncryptionInfo convertSavepointMetadata(Savepoint sp, boolean isSelfBackup) {
        BackupEncryptionInfo backupEncryptionInfo = null;
        try {
            if (isSelfBackup) {
                SelfBackupMetadata metadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), SelfBackupMetadata.class);
                // An embedded info that is missing or null falls back to an empty one, so the salt
                // and IV fallback below can still apply.
                backupEncryptionInfo = metadata == null || metadata.getBackupEncryptionInfo() == null ? new BackupEncryptionInfo() : metadata.getBackupEncryptionInfo();
                if (backupEncryptionInfo.getHash() == null) {// no hash: take salt and iv from the top-level metadata fields
                    if (metadata != null && metadata.getSalt() != null && metadata.getIv() != null) {
                        backupEncryptionInfo.setSalt(metadata.getSalt());
                        backupEncryptionInfo.setIv(metadata.getIv());
                        // The top-level salt and IV fill both the main and P-prefixed fields,
                        // which is why isMatchedPasswordSavepoint and getSavepointEncryptionState
                        // can compare against either set.
                        backupEncryptionInfo.setPSalt(metadata.getSalt());
                        backupEncryptionInfo.setPIv(metadata.getIv());
                    }
                }
            } else {
                BackupEncryptionMetadata metadata = SerializationUtils.getSharedGsonInstance().fromJson(sp.getMetadata(), BackupEncryptionMetadata.class);
                // Here a null embedded info is not replaced inline; the null check after the try
                // covers it.
                backupEncryptionInfo = metadata == null ? new BackupEncryptionInfo() : metadata.getBackupEncryptionInfo();
            }
        } catch (Exception t) {
            alerter.error(t);
        }
        if (backupEncryptionInfo == null) {
            backupEncryptionInfo = new BackupEncryptionInfo();
        }
        backupEncryptionInfo
                .setEncryptionChainState(JobConstants.ENCRYPTION_CHAIN_STATE.NORMAL);
        return backupEncryptionInfo;
    }

    /**
     * A null answer from the service, or any exception, counts as not a self backup.
     */
    private boolean isSelfBackup(Long boId) {
        try {
            Boolean result = backupObjectService.isSelfBackup(boId);
            return result != null && result;
        } catch (Exception t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Exceptions are alerted here and rethrown, so they reach the transaction boundary and
     * rollbackFor rolls the transaction back.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void saveEncryptionInfoSelfBackup(Savepoint savepoint, String salt, String iv, String hash, Long passwordId) {
        try {

            // Compression flag is fixed at 0 for self backups.
            BackupEncryptionInfo info = new BackupEncryptionInfo()
                    .setSalt(salt)
                    .setIv(iv)
                    .setHash(hash)
                    .setCompressionFlag(0);

            // The new row records the given password id and is saved before the savepoint is
            // linked to it, so the savepoint references the persisted entity.
            SavepointEncryptionOptions spEncryptOption = createSavepointEncryptionOptions(info, savepoint, passwordId);
            spEncryptOption = this.save(spEncryptOption);

            savepoint.setSavepointEncryptionOptions(spEncryptOption);
            gr.save(savepoint);
        } catch (Exception ex) {
            alerter.error(ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reverses updateKmsInfoBackupEncryption: the key, account and region ids are Base64-decoded
     * back to strings and passed to KMS to unwrap kHash into the main hash. Any failure is wrapped
     * and rethrown.
     */
    private void generateNewHashByKmsInfo(BackupEncryptionInfo backupEncryptionInfo) throws SavepointServiceException {
        try {
            String kHash = backupEncryptionInfo.getKHash();
            String kmsKeyId = new String(org.apache.commons.codec.binary.Base64.decodeBase64(backupEncryptionInfo.getKmsUuid()));
            String accountId = new String(org.apache.commons.codec.binary.Base64.decodeBase64(backupEncryptionInfo.getAccountUuid()));
            String regionId = new String(org.apache.commons.codec.binary.Base64.decodeBase64(backupEncryptionInfo.getRegionUuid()));
            int compressionFlag = backupEncryptionInfo.getCompressionFlag();

            String decryptedByKms = kmsKeyService.decryptByKms(kHash, accountId, regionId, kmsKeyId);
            backupEncryptionInfo
                    .setHash(decryptedByKms)
                    .setCompressionFlag(compressionFlag);
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    private void updateKmsInfoBackupEncryption(KmsKey kmsKey, String hashWithPassword, BackupEncryptionInfo backupEncryptionInfo) {
        try {
            String kmsKeyValue = kmsKey.getKmsKey();
            // The region comes from the "user.manage.region.id" setting; encryptedByKms returns
            // the wrapped hash paired with the account id.
            Region region = regionService.get(settingsService.getLongValue("user.manage.region.id", null));
            Pair<String, String> encryptionResult = kmsKeyService.encryptedByKms(region, hashWithPassword, kmsKeyValue);
            String hashByKms = encryptionResult.getOne();
            String accountId = encryptionResult.getTwo();

            // Identifiers are stored Base64-encoded from UTF-8 bytes; generateNewHashByKmsInfo
            // decodes them before calling KMS.
            backupEncryptionInfo
                    .setKHash(hashByKms)
                    .setKmsUuid(new String(org.apache.commons.codec.binary.Base64.encodeBase64(kmsKeyValue.getBytes(StandardCharsets.UTF_8))))
                    .setAccountUuid(new String(org.apache.commons.codec.binary.Base64.encodeBase64(accountId.getBytes(StandardCharsets.UTF_8))))
                    .setRegionUuid(new String(org.apache.commons.codec.binary.Base64.encodeBase64(region.getUuid().getBytes(StandardCharsets.UTF_8))));
        } catch (Throwable t) {
            // On failure the KMS fields keep their previous values and the error is only alerted.
            alerter.error(t);
        }
    }

    /**
     * True when the encryption mode or the password differs between the before and current states;
     * any exception yields false.
     */
    public boolean isChangedEncryptionInfo(EncryptionContext context) {
        try {
            if (!context.isSameEncryptionModeBeforeAndCurrent() || !context.isSamePasswordBeforeAndCurrent()) return true;

        } catch (Throwable ignore) {
        }
        return false;
    }

    /**
     * Collects the transporters whose version is outdated for the backup encryption feature.
     * When both transporters point to the same host and port, only the source is checked.
     * @param sourceTransporter source transporter, may be null.
     * @param targetTransporter target transporter, may be null.
     * @return pair of (source, target) transporters that are outdated; an entry is null when compatible or not checked.
     */
    public Pair<TransporterHost, TransporterHost> collectIncompatibleTransporter(TransporterHost sourceTransporter, TransporterHost targetTransporter) {
        if (Objects.nonNull(sourceTransporter) && Objects.nonNull(targetTransporter)) {
            // The source check result is needed on both the shared-endpoint path and the
            // separate-endpoint path, so it is computed first.
            boolean sourceIsNotCompatible = TransporterVersionService.isOutdatedBackupEncryptionFeature(sourceTransporter);
            if (sourceTransporter.getHost().equals(targetTransporter.getHost()) && sourceTransporter.getPort().equals(targetTransporter.getPort()))
                return new ImmutablePair<>(sourceIsNotCompatible ? sourceTransporter : null, null);
            boolean targetIsNotCompatible = TransporterVersionService.isOutdatedBackupEncryptionFeature(targetTransporter);
            return new ImmutablePair<>(sourceIsNotCompatible ? sourceTransporter : null, targetIsNotCompatible ? targetTransporter : null);
        } else if (Objects.nonNull(sourceTransporter)) {
            return new ImmutablePair<>(TransporterVersionService.isOutdatedBackupEncryptionFeature(sourceTransporter) ? sourceTransporter : null, null);
        }
        // Reached when the source is null; the target is then checked as given and the source slot
        // stays null.
        return new ImmutablePair<>(null, TransporterVersionService.isOutdatedBackupEncryptionFeature(targetTransporter) ? targetTransporter : null);
    }
}
