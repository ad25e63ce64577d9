package com.company.product.api.services.tape.backup;

import com.company.product.api.services.tape.backup.dto.ListSavepointRequest;
import com.company.product.api.services.tape.backup.dto.TapeBackupObjectDto;
import com.company.product.api.services.tape.backup.dto.TapeParentSavepointDto;
import com.company.product.api.services.tape.backup.dto.TapeSavepointDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

/**
 * Browsing the backups stored on tape cartridges.
 */
public interface TapeBackupManagement {

	/**
	 * Backup objects with savepoints on tape, filtered and sorted as the grid asks.
	 */
	ListResponse<TapeBackupObjectDto> getBackupObjects(ListRequest listRequest) throws TapeBackupManagementException;

	/**
	 * Savepoint parts on tape of the backup object the request names.
	 */
	ListResponse<TapeSavepointDto> getSavepoints(ListSavepointRequest listRequest) throws TapeBackupManagementException;

	/**
	 * The savepoints an incremental savepoint builds on, with the cartridges holding them.
	 */
	ListResponse<TapeParentSavepointDto> getParentSavepoints(Long spId) throws TapeBackupManagementException;

	/**
	 * The backup object of a tape backup (a savepoint part on a cartridge).
	 */
	TapeBackupObjectDto getBackupObject(long tapeBackupId) throws TapeBackupManagementException;
}
