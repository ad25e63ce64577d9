package com.company.product.api.services.tape.backup.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.SavepointDto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * A savepoint part on one cartridge (a tape backup). A savepoint written across cartridges gives
 * one row per part; partial and last tell which.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TapeSavepointDto {

	/**
	 * Id of the tape backup (the part).
	 */
	private Long id;
	/**
	 * Id of the savepoint.
	 */
	private Long spId;
	private String name;
	private long size;
	private DateTime date;
	private DateTime expirationDate;
	private Boolean hasExpired;
	private SavepointDto.PROTECTED_POLICY protectedPolicy;
	private ApiConstants.BACKUP_TYPE type;
	/**
	 * Null for a savepoint stored whole on the cartridge; true for the final part of a split one.
	 */
	private Boolean last;
	private boolean partial;
	/**
	 * All parts of the savepoint are on tape.
	 */
	private boolean fullySp;
	private Long boId;
	private String boVid;
	private ApiConstants.HvType hvType;
	private ApiConstants.BACKUP_OBJECT_SOURCE_TYPE sourceType;
	private Long tapeCartridgeId;
	private String tapeName;
	private boolean corrupted;
	private SavepointDto.ENCRYPTION_STATE encryptionState;
	private SavepointDto.ENCRYPTION_PASSWORD_STATE passwordState;
	private boolean canProvidePassword;
	private boolean inaccessible;
	/**
	 * The cartridge was initialized with another block size than its device uses now.
	 */
	private boolean unsuitableBlockSize;
}
