/*
 * Serves the savepoint category of global search: search passes name matching to
 * GlobalSearchSavepointService, while getDetail loads a savepoint from its vid and finds its
 * backup object. It then describes where that data lives: a backup repository or, when there is
 * none, the last tape cartridge of that object. Next it builds a SavepointDto with accessibility,
 * expiration reference and data storage type and runs the removal validation on it. Finally it
 * returns savepoint, storage and backup-object DTOs together. Both methods need the inventory view
 * permission and wrap every failure in GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.savepoint;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.savepoint.SavepointDetailResponse;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;
import com.company.product.dto.Pair;
import com.company.product.services.backup.facade.BackupDtoConverter;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.JobDtoConversionService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.facade.TapeCartridgeDtoConverter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GlobalSearchSavepointIntegration implements GlobalSearchCategoryIntegration {
    @Autowired
    private GlobalSearchSavepointService globalSearchSavepointService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private BackupDtoConverter backupDtoConverter;
    @Autowired
    private TapeCartridgeDtoConverter tapeCartridgeDtoConverter;
    @Autowired
    private TapeCartridgeService tapeCartridgeService;
    @Autowired
    private JobDtoConversionService jobDtoConversionService;
    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * Forwards text and limit unchanged and rethrows any Throwable wrapped in
     * GlobalSearchServiceException.
     */
    @Override
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY")
    public List<ItemDto> search(final String searchText, final int limit) throws GlobalSearchServiceException {
        try {
            return globalSearchSavepointService.searchByName(searchText, limit);
        } catch (final Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * Runs in one read-only transaction so the savepoint, its backup object, repository and
     * cartridge are all loaded and converted within the same transaction.
     */
    @Override
    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY")
    public SavepointDetailResponse getDetail(final String vid, @N Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
        try {
            // The second element of the parsed vid is used as the savepoint id.
            final Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
            final Savepoint savepoint = gr.get(Savepoint.class, pair.getTwo());
            final BackupObject backupObject = backupObjectService.getBackupObject(savepoint);

            // At most one of brDto and tcDto is filled, chosen by whether the backup object has a
            // repository; dataStorageType stays null on the tape path, so the converted storage
            // type passed below is built from null there.
            BackupRepositoryDto brDto = null;
            TapeCartridgeDto tcDto = null;
            final BackupRepository br = backupObject.getRepository();
            BackupRepository.DATA_STORAGE_TYPE dataStorageType = null;
            if (br != null) {
                // The repository DTO takes its own reading of the current time, separate from the
                // now used for the savepoint below.
                brDto = backupDtoConverter.toDto(br, DatetimeUtils.getCurrentDatetime());
                dataStorageType = br.getDataStorageType();
            } else {
                tcDto = tapeCartridgeDtoConverter.toDto(tapeCartridgeService.getLastCartridgeByBo(backupObject));
            }
            // One timestamp is shared by the savepoint conversion and the expiration reference so
            // both see the same instant; on the tape path the repository passed to
            // getExpirationReference is null.
            final DateTime now = DatetimeUtils.getCurrentDatetime();
            final SavepointDto dto = jobDtoConversionService.create(savepoint, backupObject.isAccessible(), now, backupRepositoryService.getExpirationReference(br, now), DtoHelperService.convertTo(ApiConstants.REPOSITORY_DATA_STORAGE_TYPE.class, dataStorageType));
            // The removal check receives the finished DTO, so it has to stay after create and
            // before the response is assembled.
            backupObjectService.validateSavepointRemoval(backupObject, savepoint, dto);

            return new SavepointDetailResponse()
                    .setSavepoint(dto)
                    .setBackupRepository(brDto)
                    .setTapeCartridge(tcDto)
                    .setBackupObject(backupDtoConverter.toDto(backupObject));

        } catch (final Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
}
