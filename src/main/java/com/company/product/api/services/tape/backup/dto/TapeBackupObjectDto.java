/*
 * Data holder for one tape grid row: @Data generates accessors, equals, hashCode and toString, and
 * chained setters return this so a row is filled in one expression.
 */
package com.company.product.api.services.tape.backup.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.BackupObjectDto;

import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * A backup object with savepoints on tape, as the tape backup grid shows it.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TapeBackupObjectDto {

	private String vid;
	private String uuid;
	private String name;
	private ApiConstants.HvType hvType;
	private ApiConstants.BACKUP_OBJECT_SOURCE_TYPE sourceType;
	/**
	 * Locations of the cartridges holding the backup.
	 */
	private List<String> locationNames;
	private long savepointCount;
	private long tapeCartridgeCount;
	private DateTime firstSavepoint;
	private DateTime lastSavepoint;
	/**
	 * Some cartridge holding the backup is offline.
	 */
	private boolean offline;
	private boolean markedAsFree;
	private boolean incompleteBackups;
	private Collection<ApiConstants.LOCK_REASON> lockReasons;
	private String jobName;
	private String jobUuid;
	/**
	 * Wrapper Boolean, so null stays distinct from false; Lombok names the accessors getIsExistJob
	 * and setIsExistJob, and likewise for isChild.
	 */
	private Boolean isExistJob;
	/**
	 * Held as one String, not a collection.
	 */
	private String childBackupObjectUuids;
	private Boolean isChild;
	private boolean vmTemplate;
	/**
	 * Both block sizes are Integer and may be null; compare them with equals, not ==.
	 */
	private Integer deviceBlockSize;
	private Integer cartridgeInitializedBlockSize;
	/**
	 * Wrapper Long, so a total that was never set stays null, unlike the primitive counts above.
	 */
	private Long totalSize;
	private String corruptedOrInaccessibleSavepointReason;
	private boolean accessible;
	private boolean containOnlyUnknownSavepoint;
	private BackupObjectDto.ENCRYPTION_STATE encryptionState;
	private BackupObjectDto.ENCRYPTION_PASSWORD_STATE passwordState;
	private boolean canProvidePassword;
}
