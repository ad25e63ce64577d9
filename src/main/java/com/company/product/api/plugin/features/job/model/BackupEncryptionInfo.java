/*
 * Holds one backup's encryption parameters as a serializable value. The copy constructor and
 * copyForMetadata both produce a separate object with all seventeen fields copied. toString prints
 * only the flags, the backup id and the two encryption states.
 */
package com.company.product.api.plugin.features.job.model;

import com.company.product.api.plugin.features.job.JobConstants;
import java.io.Serializable;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Encryption parameters of a backup: the salts, IVs and hashes the transporter needs, and whether a password is still needed.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class BackupEncryptionInfo implements Serializable {

	/**
	 * Fixed, so Java serialization checks this value rather than one computed from the shape of
	 * the class.
	 */
	private static final long serialVersionUID = 1L;

	private boolean useBackupEncryption;

	private boolean needPassword;

	private boolean hasEncryptedSource;

	private String backupId;

	private Integer compressionFlag;

	private String salt;

	private String iv;

	private String hash;

	private String pSalt;

	private String pIv;

	private String pHash;

	private String kHash;

	private String kmsUuid;

	private String accountUuid;

	private String regionUuid;

	private JobConstants.BACKUP_ENCRYPTION encryptionMode;

	private JobConstants.ENCRYPTION_CHAIN_STATE encryptionChainState;

	/**
	 * Copy of another info.
	 */
	public BackupEncryptionInfo(final BackupEncryptionInfo other) {
		// Throws NullPointerException when other is null. Strings, the Integer and the enums are
		// immutable, so sharing their references leaves the two objects independent.
		this.useBackupEncryption = other.useBackupEncryption;
		this.needPassword = other.needPassword;
		this.hasEncryptedSource = other.hasEncryptedSource;
		this.backupId = other.backupId;
		this.compressionFlag = other.compressionFlag;
		this.salt = other.salt;
		this.iv = other.iv;
		this.hash = other.hash;
		this.pSalt = other.pSalt;
		this.pIv = other.pIv;
		this.pHash = other.pHash;
		this.kHash = other.kHash;
		this.kmsUuid = other.kmsUuid;
		this.accountUuid = other.accountUuid;
		this.regionUuid = other.regionUuid;
		this.encryptionMode = other.encryptionMode;
		this.encryptionChainState = other.encryptionChainState;
	}

	/**
	 * Overrides the Lombok toString and leaves out the compression flag, salts, IVs, hashes and
	 * the key service, account and region identifiers, so none of those appear in the text.
	 */
	@Override
	public String toString() {
		return "BackupEncryptionInfo{useBackupEncryption=" + useBackupEncryption + ", needPassword=" + needPassword
				+ ", hasEncryptedSource=" + hasEncryptedSource + ", backupId=" + backupId + ", encryptionMode=" + encryptionMode
				+ ", encryptionChainState=" + encryptionChainState + '}';
	}

	/**
	 * Copy of the values that go into savepoint metadata.
	 */
	public BackupEncryptionInfo copyForMetadata() {
		// Builds the copy through chained setters. It sets the same seventeen fields as the copy
		// constructor, so both copies are equal under the Lombok equals.
		return new BackupEncryptionInfo()
				.setUseBackupEncryption(useBackupEncryption)
				.setNeedPassword(needPassword)
				.setHasEncryptedSource(hasEncryptedSource)
				.setBackupId(backupId)
				.setCompressionFlag(compressionFlag)
				.setSalt(salt)
				.setIv(iv)
				.setHash(hash)
				.setPSalt(pSalt)
				.setPIv(pIv)
				.setPHash(pHash)
				.setKHash(kHash)
				.setKmsUuid(kmsUuid)
				.setAccountUuid(accountUuid)
				.setRegionUuid(regionUuid)
				.setEncryptionMode(encryptionMode)
				.setEncryptionChainState(encryptionChainState);
	}
}
