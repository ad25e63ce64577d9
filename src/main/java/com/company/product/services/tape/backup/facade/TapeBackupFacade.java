/*
 * Serves the tape-backup views as remoting API methods that require the tape-backup view
 * permission, turning backup objects, savepoints and their tape backups into DTOs. Reads go
 * through the generic resolver, mostly inside read closures, and any failure is rethrown wrapped
 * in TapeBackupManagementException. For savepoint listing, a backup-object criterion is added to
 * the caller's filter and the savepoints are fetched sorted by date. toTapeSavepointDtoList then
 * walks them oldest first, carrying inaccessible and corrupted flags down incremental chains, and
 * toDto builds one row per tape backup. The caller's requested sort is applied to those rows in
 * memory.
 */
package com.company.product.services.tape.backup.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.api.services.tape.backup.TapeBackupManagement;
import com.company.product.api.services.tape.backup.TapeBackupManagementException;
import com.company.product.api.services.tape.backup.dto.ListSavepointRequest;
import com.company.product.api.services.tape.backup.dto.TapeBackupObjectDto;
import com.company.product.api.services.tape.backup.dto.TapeParentSavepointDto;
import com.company.product.api.services.tape.backup.dto.TapeSavepointDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.SavepointExpiryFlag;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.model.SavepointFilter;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.TapeBackupServiceException;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.backup.core.model.TapeBackupObjectFilter;
import com.company.product.services.tape.backup.mining.TapeBackupDataMiningService;
import com.company.product.services.tape.backup.mining.dto.TapeBackupResultTransformer;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(TapeBackupManagement.class)
public class TapeBackupFacade implements TapeBackupManagement {

	@Autowired
	@Qualifier("AlerterTape")
	protected Alerter alerter;

	/**
	 * Used to load entities by class and id, run read closures, list by converted filter criteria,
	 * reattach savepoints and look savepoints up by uuid.
	 */
	@Autowired
	private GenericResolver gr;

	@Autowired
	private TapeBackupDataMiningService tapeBackupDataMiningService;

	@Autowired
	private TapeBackupService tapeBackupService;
	
	@Autowired
	private TapeBackupDtoConverter tapeBackupDtoConverter;
	
	@Autowired
	private BackupObjectService backupObjectService;
	
	@Autowired
	private TapeCartridgeService tapeCartridgeService;

	/**
	 * Loads one page of result rows from the mining service, with the request filter converted to
	 * TapeBackupObjectFilter criteria. For each row it loads the BackupObject by id and merges
	 * both into a DTO, then applies the encryption and password criteria to the built DTOs.
	 */
	@Override
	@RemotingApiMethod
	@Transactional(readOnly = true)
	@Secured({ "PERMISSION_VIEW_TAPE_BACKUP" })
	public ListResponse<TapeBackupObjectDto> getBackupObjects(ListRequest listRequest) throws TapeBackupManagementException {
		try {
			ListResult listResult = tapeBackupDataMiningService
					.getBackupObjectsByFilterCriteria(FilterUtils.convertCriteria(TapeBackupObjectFilter.class,
							listRequest.getFilter()));
			final List<TapeBackupResultTransformer> listBos = listResult.getList();
			List<TapeBackupObjectDto> dtos = new ArrayList<>(listBos.size());
			for (TapeBackupResultTransformer result : listBos) {
				BackupObject bo = gr.get(BackupObject.class, result.getId());
				final TapeBackupObjectDto dto = tapeBackupDtoConverter.toDto(bo, result);
				// The encryption and password criteria are checked after conversion by comparing
				// the DTO state's string form with the requested string. A row must match every
				// criterion present, or it is dropped. Dropped rows do not lower the total count,
				// which comes from the query.
				if((listRequest.containsCriterion(TapeBackupObjectFilter.ENCRYPTION.toString()) && !dto.getEncryptionState().toString().equals(listRequest.getStringValue(TapeBackupObjectFilter.ENCRYPTION.toString()))) 
						|| (listRequest.containsCriterion(TapeBackupObjectFilter.PASSWORD.toString()) 
								&& !dto.getPasswordState().toString().equals(listRequest.getStringValue(TapeBackupObjectFilter.PASSWORD.toString())))) {
					continue;
				}
				dtos.add(dto);
			}
			return new ListResponse<>(dtos, listResult.getTotalCount().intValue());
		} catch (Throwable t) {
			throw new TapeBackupManagementException(t);
		}
	}

	/**
	 * Resolves the target vid to an inventory item. Only a BackupObject is supported; any other
	 * item type throws FeatureNotSupportedException, which is then wrapped like every other error.
	 */
	@Override
	@RemotingApiMethod
	@Secured({ "PERMISSION_VIEW_TAPE_BACKUP" })
	public ListResponse<TapeSavepointDto> getSavepoints(ListSavepointRequest listRequest) throws TapeBackupManagementException {
		try {
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					Identifiable identifiable = InventoryUtils.get(gr, listRequest.getTargetVid());
					ValidationUtils.assertNotNull(identifiable, "common.no.item");
					if (identifiable instanceof BackupObject) {
						BackupObject bo = (BackupObject) identifiable;
						DataFilterCriterion criterion = new DataFilterCriterion().setType(DataFilterCriterion.TYPE.EQ)
								.setName(SavepointFilter.BO_ID.toString())
								.setValue(bo.getId().toString());
						DataFilter filter = listRequest.getFilter();
						// The requested sort field is captured here because the filter's sort is
						// overwritten below. getSort() is dereferenced, so the request filter must
						// carry a sort field.
						boolean isTapeNameColumn = filter.getSort().equals(SavepointFilter.TAPE_NAME.getField());
						boolean isExpirationDateColumn = filter.getSort().equals(SavepointFilter.EXPIRATION_DATE.getField());
						// The backup-object criterion is appended to the caller's own criteria
						// list. When the list is null, a single-element list is set instead.
						if (filter.getCriteria() != null) {
							filter.getCriteria().add(criterion);
						} else {
							filter.setCriteria(Collections.singletonList(criterion));
						}
						// the query is sorted by date; the requested order is applied to the DTOs below
						filter.setSort(SavepointFilter.DATE.toString());
						ListResult list = gr.getList(Savepoint.class,
								FilterUtils.convertCriteria(SavepointFilter.class, filter));
						List<TapeSavepointDto> dtoList = toTapeSavepointDtoList(bo, list.getList());
						// One savepoint can yield several rows, one per tape backup, so the row
						// count may exceed the query total. For example, 3 savepoints each on 2
						// tapes give 6 rows, and 6 is reported.
						int totalCount = dtoList.size() > list.getTotalCount().intValue() ? dtoList.size() : list.getTotalCount().intValue();
						if (isTapeNameColumn) {
							Comparator<TapeSavepointDto> comparing = Comparator.comparing(TapeSavepointDto::getTapeName);
							dtoList.sort(filter.getSortAsc() ? comparing: comparing.reversed());
						}else if (isExpirationDateColumn) {
							// Savepoints without an expiration date sort last when ascending.
							// reversed() flips the whole comparator, so they come first when
							// descending.
							Comparator<TapeSavepointDto> comparing = Comparator.comparing(TapeSavepointDto::getExpirationDate, Comparator.nullsLast(Comparator.naturalOrder()));
							dtoList.sort(filter.getSortAsc() ? comparing: comparing.reversed());
						} else {
							Comparator<TapeSavepointDto> comparing = Comparator.comparing(TapeSavepointDto::getDate);
							dtoList.sort(filter.getSortAsc() ? comparing: comparing.reversed());
						}
						return (T) new ListResponse<>(dtoList, totalCount);
					} else {
						throw new FeatureNotSupportedException();
					}
				}
			});
		} catch (Throwable t) {
			throw new TapeBackupManagementException(t);
		}
	}

	/**
	 * Lists the parent savepoints of an incremental savepoint, one row per tape backup of each
	 * parent, as returned by the tape backup service. A FULL savepoint has no parents and yields
	 * an empty response.
	 */
	@Override
	@RemotingApiMethod
	@Secured({ "PERMISSION_VIEW_TAPE_BACKUP" })
	public ListResponse<TapeParentSavepointDto> getParentSavepoints(final Long spId)
			throws TapeBackupManagementException {
		ValidationUtils.assertValidId(spId, "common.error.valid.id", "spId");
		try {
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					Savepoint spChild = gr.get(Savepoint.class, spId);
					ValidationUtils.assertNotNull(spChild, "common.no.item");
					if (spChild.getType() == Savepoint.TYPE.FULL) {
						return (T) new ListResponse<>(Collections.emptyList(), 0);
					}
					List<Savepoint> savepoints = tapeBackupService.getParentSavepoints(spChild);
					List<TapeParentSavepointDto> parentList = new ArrayList<>();
					for (Savepoint sp : savepoints) {
						List<TapeBackup> tapeBackups = sp.getTapeBackups();
						// A parent split over several tape backups is listed only by its linked
						// tape backups. The parts outside that chain, which toTapeSavepointDtoList
						// shows as corrupted rows, are left out here.
						if (tapeBackups.size() > 1) {
							tapeBackups = sp.getLinkedTapeBackups();
						}
						for (TapeBackup tapeBackup : tapeBackups) {
							TapeParentSavepointDto dto = new TapeParentSavepointDto()
									.setId(sp.getId())
									.setDate(sp.getCreated())
									.setTapeCartridgeId(tapeBackup.getTapeCartridge().getId())
									.setTapeCartridgeName(tapeBackup.getTapeCartridge().getName());
							parentList.add(dto);
						}
					}
					return (T) new ListResponse<>(parentList, parentList.size());
				}
			});
		} catch (Throwable t) {
			throw new TapeBackupManagementException(t);
		}
	}

	/**
	 * Looks up the backup object through the tape backup service by this id. The null second
	 * argument means no mining result row is merged into the DTO.
	 */
	@Override
	@Transactional(readOnly = true)
	@RemotingApiMethod
	@Secured("PERMISSION_VIEW_TAPE_BACKUP")
	public TapeBackupObjectDto getBackupObject(long tapeBackupId) throws TapeBackupManagementException {
		ValidationUtils.assertValidId(tapeBackupId, "common.error.valid.id", "tapeBackupId");
		try {
			BackupObject bo = tapeBackupService.getExistingBo(tapeBackupId);	
			ValidationUtils.assertNotNull(bo, "common.no.item");
			return tapeBackupDtoConverter.toDto(bo, null);
		} catch (Throwable t) {
			throw new TapeBackupManagementException(t);
		}
	}

	/**
	 * The block-size check runs once per backup object and the expiry reference time is read once,
	 * so every row shares the same values. Failures are rethrown as TapeBackupServiceException.
	 */
	private List<TapeSavepointDto> toTapeSavepointDtoList(BackupObject bo, final List<Savepoint> savepointList) throws TapeBackupServiceException {
		try {
			Boolean isUnsuitableBlockSize = isUnsuitableBlockSize(bo);
			DateTime expirationReference = DatetimeUtils.getCurrentDatetime();
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					// Reattaches the savepoints inside this read closure before their tape backups
					// and uuids are read.
					List<Savepoint> savepoints = gr.reattach(savepointList);
					List<TapeSavepointDto> tapeSavepointDtoList = new ArrayList<>(savepoints.size());
					// Processing goes in ascending creation order so that a predecessor's uuid is
					// already in the sets when its incremental successor is reached. For example,
					// with full F, then I1 after F, then I2 after I1, a corrupted F marks I1 and
					// then I2 as corrupted.
					savepoints = savepoints.stream().sorted(Comparator.comparing(Savepoint::getCreated)).toList();
					Set<String> inaccessibleSet = new HashSet<>();
					Set<String> corruptedSet = new HashSet<>();
					for (Savepoint sp : savepoints) {
						boolean isIncremental = sp.getType().equals(Savepoint.TYPE.INCREMENTAL);
						boolean fullySp = tapeBackupService.isFullySavepoint(sp);
						LinkedList<TapeBackup> linkedTapeBackups = sp.getLinkedTapeBackups();
						// The linked chain's order is reversed before rows are built. Rows of one
						// savepoint share a date, and the final stable sort keeps this reversed
						// order among them.
						Collections.reverse(linkedTapeBackups);
						boolean isAnyInaccessible = linkedTapeBackups.stream().anyMatch(TapeBackup::isInaccessible);
						// A savepoint that the service does not report as fully savepoint counts
						// as corrupted whatever its tapes report.
						boolean isAnyCorrupted = !fullySp || linkedTapeBackups.stream().anyMatch(TapeBackup::isCorrupted);
						// For an incremental savepoint that has a previous uuid, both flags
						// computed above are replaced, not combined. It is inaccessible only if
						// its predecessor was flagged inaccessible in this pass. It is corrupted
						// if the predecessor cannot be found by uuid or was flagged corrupted. A
						// predecessor outside savepointList is never in either set.
						if (isIncremental && sp.getPreviousUuid() != null) {
							isAnyInaccessible = inaccessibleSet.contains(sp.getPreviousUuid());
							Savepoint preSavepoint = gr.getSingleByAttribute(Savepoint.class, null, "uuid", sp.getPreviousUuid());
							isAnyCorrupted = preSavepoint == null ||  corruptedSet.contains(sp.getPreviousUuid());
						}
						if (isAnyInaccessible) {
							inaccessibleSet.add(sp.getUuid());
						}
						if (isAnyCorrupted) {
							corruptedSet.add(sp.getUuid());
						}
						for (TapeBackup tapeBackup : linkedTapeBackups) {
							tapeSavepointDtoList.add(toDto(fullySp, tapeBackup, linkedTapeBackups, isAnyCorrupted, isAnyInaccessible, isUnsuitableBlockSize, expirationReference));
						}
						List<TapeBackup> tapeBackups = sp.getTapeBackups();
						// Tape backups of the savepoint that are not in the linked chain are
						// emitted as extra rows, always marked corrupted and not inaccessible.
						if (tapeBackups.size() != linkedTapeBackups.size()) {
							List<TapeBackup> incompleteParts =  tapeBackups.stream().filter(tapeBackup -> !linkedTapeBackups.contains(tapeBackup)).toList();
							for (TapeBackup tapeBackup : incompleteParts) {
								tapeSavepointDtoList.add(toDto(fullySp, tapeBackup, linkedTapeBackups, true, false, isUnsuitableBlockSize, expirationReference));
							}
							if(isAnyCorrupted) {
								corruptedSet.add(sp.getUuid());
							}
						}
					}
					// The final row order is newest first. The stream sort is stable, so rows with
					// equal dates keep the order in which they were built.
					tapeSavepointDtoList = tapeSavepointDtoList.stream().sorted(Comparator.comparing(TapeSavepointDto::getDate).reversed()).collect(Collectors.toList());
					return (T) tapeSavepointDtoList;
				}
			});
		} catch (Throwable t) {
			throw new TapeBackupServiceException(t);
		}
	}

	/**
	 * Builds one row for a single tape backup. The savepoint-level corrupted and inaccessible
	 * flags come from the caller, while the backup object, the encryption state and cartridge
	 * accessibility are looked up per row.
	 */
	private TapeSavepointDto toDto(boolean fullySp, TapeBackup tapeBackup, LinkedList<TapeBackup> linkedBackups, boolean corruptedSp, boolean isInaccessibleSavepoint, boolean isUnsuitableBlockSize, DateTime expirationReference) {
		Savepoint sp = tapeBackup.getSavepoint();
		BackupObject bo = tapeBackupService.getExistingBo(sp.getBackupObjectSavepointId());
		TapeCartridge cartridge = tapeBackup.getTapeCartridge();
		boolean isPartial = tapeBackup.isPartial();
		ApiConstants.BACKUP_TYPE type = DtoHelperService.convertTo(ApiConstants.BACKUP_TYPE.class, sp.getType());
		// A partial tape backup outside the linked chain cannot be typed reliably, so its type is
		// shown as UNKNOWN instead of the savepoint's type.
		if (isPartial && !linkedBackups.contains(tapeBackup)) {
			type = ApiConstants.BACKUP_TYPE.UNKNOWN;
		}
		
		CheckEncryptionStateResponse encryptionStateResponse = backupObjectService.getSavepointEncryptionState(sp);
		Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> spEncryptionState = encryptionStateResponse.getEncryptionState();
		
		return new TapeSavepointDto()
				.setId(tapeBackup.getId())
				.setSpId(sp.getId())
				.setName(sp.getName())
				.setSize(tapeBackup.getConsumedSize() != null ? tapeBackup.getConsumedSize().longValue(): 0)
				.setDate(sp.getCreated())
				.setExpirationDate(sp.getExpirationDate())
				.setHasExpired(SavepointExpiryFlag.of(sp, expirationReference))
				.setProtectedPolicy(sp.getProtectedPolicy() != null ? DtoHelperService.convertTo(SavepointDto.PROTECTED_POLICY.class, sp.getProtectedPolicy()) : null)
				.setType(type)
				.setLast(tapeBackup.getLast())
				.setPartial(isPartial)
				.setFullySp(fullySp)
				.setBoId(bo.getId())
				.setBoVid(InventoryTypeService.toVid(bo))
				.setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, bo.getHvType()))
				.setSourceType(DtoHelperService.convertTo(ApiConstants.BACKUP_OBJECT_SOURCE_TYPE.class, bo.getSourceType()))
				.setTapeCartridgeId(cartridge.getId())
				.setTapeName(cartridge.getName())
				.setCorrupted(corruptedSp)
				.setEncryptionState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_STATE.class, spEncryptionState.getOne()))
				.setPasswordState(DtoHelperService.convertTo(SavepointDto.ENCRYPTION_PASSWORD_STATE.class, spEncryptionState.getTwo()))
				.setCanProvidePassword(encryptionStateResponse.isCanProvidePassword())
				.setInaccessible(isInaccessibleSavepoint || !bo.isAccessibleBoInTape(cartridge)) 
				.setUnsuitableBlockSize(isUnsuitableBlockSize);
	}

	/**
	 * Compares the block size of the device holding a cartridge with the block size the cartridge
	 * was initialized with. Only the first cartridge the set yields is examined. The result is
	 * true only when both sizes are known and differ, e.g. 1024 against 2048, and false when
	 * either is null.
	 */
	private Boolean isUnsuitableBlockSize(BackupObject bo) {
		Set<TapeCartridge> cartridges = tapeCartridgeService.getListByBo(bo);
		// A null cartridge set is treated as empty, which leaves both sizes null and gives false.
		if (cartridges == null) {
			cartridges = Collections.emptySet();
		}
		Integer deviceBlockSize = null;
		Integer cartridgeInitializedBlockSize = null;
		int i = 0;
		for (TapeCartridge cartridge : cartridges) {
			if(i == 0) {
				if(cartridge.getDevice() != null) {
					deviceBlockSize =  cartridge.getDevice().getBlockSize();
				}
				cartridgeInitializedBlockSize = cartridge.getBlockSize();
			}
			i++;
		}
		return deviceBlockSize != null && cartridgeInitializedBlockSize != null &&
				!deviceBlockSize.equals(cartridgeInitializedBlockSize);
		
	}
}
