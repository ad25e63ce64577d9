/*
 * Turns a backup object into the tape view DTO. It combines the object's own fields with facts
 * gathered from every cartridge holding it and with answers from the tape backup and backup object
 * services. Offline and free flags, location names and block sizes come from a single pass over
 * the cartridge set. Savepoint dates and counts come from the object's savepoint list, unless a
 * result transformer is given. In that case the transformer supplies the last savepoint date, the
 * savepoint count and the cartridge count, but not the first savepoint date.
 */
package com.company.product.services.tape.backup.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.tape.backup.dto.TapeBackupObjectDto;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.TapeBackupServiceException;
import com.company.product.services.tape.backup.mining.dto.TapeBackupResultTransformer;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class TapeBackupDtoConverter {

    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private TapeCartridgeService tapeCartridgeService;
    @Autowired
    private TapeBackupService tapeBackupService;
    @Autowired
    private BackupObjectService backupObjectService;

    public TapeBackupObjectDto toDto(BackupObject bo, TapeBackupResultTransformer transformer) throws TapeBackupServiceException {
        if (bo == null) {
            return null;
        }
        boolean isOffline = false;
        boolean isMarkedAsFree = false;
        Set<TapeCartridge> cartridges = tapeCartridgeService.getListByBo(bo);
        // Replaces a null from the service with an empty set, so the loop and the later
        // cartridges.size() still work.
        if (cartridges == null) {
            cartridges = Collections.emptySet();
        }
        Set<String> setLocationNames = new HashSet<>();
        Integer deviceBlockSize = null;
        Integer cartridgeInitializedBlockSize = null;
        int i = 0;
        for (TapeCartridge cartridge : cartridges) {
            // Once a flag turns true it is no longer reassigned, so it ends true if any cartridge
            // is offline; isMarkedAsFree follows the same rule.
            if (!isOffline) {
                isOffline = cartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE;
            }
            if (!isMarkedAsFree) {
                isMarkedAsFree = cartridge.isMarkedAsFree();
            }
            // A cartridge with no location adds an empty string, and the set keeps only one such
            // entry however many there are.
            setLocationNames.add(cartridge.getLocation() != null ? cartridge.getLocation().getName() : "");
            // Both block sizes come only from the first cartridge the set yields, so with several
            // cartridges the iteration order picks the source. deviceBlockSize stays null when
            // that cartridge has no device.
            if (i == 0) {
                if (cartridge.getDevice() != null) {
                    deviceBlockSize = cartridge.getDevice().getBlockSize();
                }
                cartridgeInitializedBlockSize = cartridge.getBlockSize();
            }
            i++;
        }
        List<Savepoint> savepoints = bo.getSavepoints();
        // Treats the first and last list entries as the earliest and latest savepoints, so list
        // order decides the dates. An empty list leaves both dates null instead of calling
        // getFirst or getLast.
        DateTime firstSp = savepoints.isEmpty() ? null : savepoints.getFirst().getCreated();
        DateTime lastSp;
        if(transformer != null){
            lastSp = transformer.getLastSavepoint();
        }
        else{
            lastSp = savepoints.isEmpty() ? null : savepoints.getLast().getCreated();
        }

        List<String> locationNames = new ArrayList<>(setLocationNames);

        boolean incompleteBackup = !tapeBackupService.hasCompleteSavepoint(bo);
        // A null job uuid short-circuits to false without a lookup. Otherwise it checks that a Job
        // with that uuid exists.
        boolean existsJob = bo.getJobUuid() != null && gr.exists(Job.class, "uuid", bo.getJobUuid());
        boolean containOnlyUnknownSavepoint = tapeBackupService.containOnlyUnknownSavepoint(bo);
        // In the response, getOne of the encryption state feeds the DTO's encryption state and
        // getTwo feeds its password state, each converted to the DTO enum.
        CheckEncryptionStateResponse response = backupObjectService.getBackupObjectEncryptionState(bo);
        // Lock reasons are always left null by this converter.
        return new TapeBackupObjectDto()
                .setVid(InventoryTypeService.toVid(bo))
                .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, bo.getHvType()))
                .setSourceType(DtoHelperService.convertTo(ApiConstants.BACKUP_OBJECT_SOURCE_TYPE.class, bo.getSourceType()))
                .setName(bo.getName())
                .setLocationNames(locationNames)
                .setSavepointCount(transformer != null ? transformer.getSavepointCount() : savepoints.size())
                .setTapeCartridgeCount(transformer != null ? transformer.getTapeCartridgeCount() : cartridges.size())
                .setFirstSavepoint(firstSp)
                .setLastSavepoint(lastSp)
                .setOffline(isOffline)
                .setMarkedAsFree(isMarkedAsFree)
                .setIncompleteBackups(incompleteBackup)
                .setLockReasons(null)
                .setJobName(bo.getJobName())
                .setJobUuid(bo.getJobUuid())
                .setIsExistJob(existsJob)
                .setUuid(bo.getUuid())
                .setChildBackupObjectUuids(bo.getChildBackupObjectUuids())
                .setIsChild(bo.isChild())
                .setVmTemplate(bo.isVmTemplate())
                .setDeviceBlockSize(deviceBlockSize)
                .setCartridgeInitializedBlockSize(cartridgeInitializedBlockSize)
                .setTotalSize(bo.getTotalTapeSavepointConsumedSize())
                .setCorruptedOrInaccessibleSavepointReason(tapeBackupService.getBrokenSavepointReason(bo))
                .setAccessible(bo.isAccessible())
                .setContainOnlyUnknownSavepoint(containOnlyUnknownSavepoint)
                .setEncryptionState(DtoHelperService.convertTo(BackupObjectDto.ENCRYPTION_STATE.class, response.getEncryptionState().getOne()))
                .setPasswordState(DtoHelperService.convertTo(BackupObjectDto.ENCRYPTION_PASSWORD_STATE.class, response.getEncryptionState().getTwo()))
                .setCanProvidePassword(response.isCanProvidePassword());
    }
}
