/*
 * Models recovery point report data as nested DTOs, with a header, a property map and a list of
 * per-job entries at the top. Each JobInfoDto adds up point, backup and size totals through
 * increase, using atomic counters, and lists its BackupObjectInfoDto entries. A
 * BackupObjectInfoDto is built from a BackupObject in its constructor. The constructor derives the
 * repository or tape device name, the point count, the total size and whether sizes are shown,
 * then turns the savepoints into SavepointInfoDto rows, newest first. TargetInfoDto carries job
 * and target identifiers and reports whether the target storage is tape.
 */
package com.company.product.services.reporting.core.dto;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.util.SavepointRenderingUtils;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.BooleanUtils;

@Getter
@Setter
@Accessors(chain = true)
public class ReportRecoveryPointInfoDto {

    private HeaderInfoDto headerInfo;
    private Map<Object, Object> mainProps;

    private List<JobInfoDto> jobInfos;

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class JobInfoDto {
        private String jobName;
        private long jobAdded;

        /**
         * Atomic counters mean concurrent calls to increase do not lose updates.
         */
        private AtomicLong points = new AtomicLong(0);
        private AtomicInteger backups = new AtomicInteger(0);
        private AtomicLong totalSizes = new AtomicLong(0);

        private Job.TARGET_STORAGE_TYPE dataStorageType;
        private Job.TYPE jobType;
        private CommonConstants.HvType hvType;
        private String uuid;

        private List<BackupObjectInfoDto> backupObjectInfos;

        private HeaderInfoDto headerInfo;
        private boolean isBackupToTape;
        /**
         * When false, getTotalSizesStr renders null instead of the accumulated byte total.
         */
        private boolean showTotalSize;

        /**
         * Each add is atomic, but the three adds together are not, so a reader may see one counter
         * updated before the others. Example: increase(3, 1024, 1) on fresh counters gives points
         * 3, totalSizes 1024 and backups 1.
         */
        public void increase(long points, long size, int backups) {
            this.points.addAndGet(points);
            this.totalSizes.addAndGet(size);
            this.backups.addAndGet(backups);
        }

        public String getTotalSizesStr() {
            // The total is passed only when showTotalSize is set; otherwise prettyBytes receives
            // null.
            return RenderingUtils.prettyBytes(showTotalSize ? Long.valueOf(this.totalSizes.get()) : null);
        }

        /**
         * Lombok does not generate a getter where one is written, so these return the counter's
         * current value rather than the atomic object.
         */
        public long getPoints() {
            return this.points.get();
        }

        public int getBackups() {
            return this.backups.get();
        }

        public long getTotalSizes() {
            return this.totalSizes.get();
        }
    }

    @Getter
    public static class BackupObjectInfoDto {
        private String jobName;
        private String backupName;
        private String repositoryName;
        /**
         * These are boxed so they can be null: totalSizes is null for tape or a null savepoint
         * list, and dataStorageType is null when there is no repository.
         */
        private Long points;
        private Long totalSizes;
        /**
         * Stored as the ordinal of the repository's DATA_STORAGE_TYPE and compared below against
         * the ordinals of that enum's constants.
         */
        private Integer dataStorageType;
        private List<SavepointInfoDto> savepointInfos;
        private boolean isAccessible;
        private boolean showTotalSize;
        private boolean isBackupToTape;

        public BackupObjectInfoDto(BackupObject backupObject, String jobName, boolean isBackupToTape) {
            backupName = backupObject.getName();
            // repositoryName is set only when the object has a parent; without one it stays null.
            if (backupObject.getParent() != null) {
                repositoryName = "";
                if (isBackupToTape) {
                    // For tape, the parent must be a TapeCartridge for this cast to succeed; a
                    // cartridge with no device gives an empty name.
                    TapeDevice tapeDevice = ((TapeCartridge) backupObject.getParent()).getDevice();
                    repositoryName = tapeDevice != null ? tapeDevice.getName() : "";
                } else {
                    // This expects getRepository() to be non-null whenever a parent exists.
                    repositoryName = backupObject.getRepository().getName();
                }
            }
            // The point count is the number of savepoints, and 0 when the list is null.
            points = backupObject.getSavepoints() != null ? Long.valueOf(backupObject.getSavepoints().size()) : Long.valueOf(0);
            // Sums each savepoint's consumed bytes, so 100 and 250 give 350 and an empty list
            // gives 0. The result stays null for tape or a null list.
            totalSizes = !isBackupToTape && backupObject.getSavepoints() != null ?
                    backupObject.getSavepoints().stream().map(Savepoint::getConsumed).reduce(0L, Long::sum) : null;
            dataStorageType = backupObject.getRepository() != null ?
                    Integer.valueOf(backupObject.getRepository().getDataStorageType().ordinal()) : null;
            isAccessible = backupObject.isAccessible();
            // Sizes are shown only for non-tape objects with a known storage type other than
            // FOREVER_INCREMENTAL.
            showTotalSize = !isBackupToTape
                    && dataStorageType != null
                    && BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.ordinal() != dataStorageType;
            // This must run after showTotalSize is set, because each savepoint row reads that flag
            // to decide whether to include its size.
            savepointInfos = getBackupObjectSavepoints(backupObject);

            this.jobName = jobName;
            this.isBackupToTape = isBackupToTape;
        }

        private List<SavepointInfoDto> getBackupObjectSavepoints(BackupObject backupObject) {
            // The list from getSavepoints is sorted in place below, so its own order changes, not
            // just the order of the returned rows.
            List<Savepoint> backupObjectSavepoints = backupObject.getSavepoints();
            // A null or empty list yields a fresh empty list, not null.
            if (CollectionUtils.isNullOrEmpty(backupObjectSavepoints)) {
                return new ArrayList<>();
            }

            // sort by created desc - newest first, then iterate and build dtos
            backupObjectSavepoints.sort(Comparator.comparing(Savepoint::getCreated).reversed());
            // Each savepoint becomes one row. The row holds the rendered type, the size only when
            // showTotalSize is set, and the creation timestamp as its name. It also holds the
            // schedule name, a status from the check state and the object's accessibility, and
            // protected-until text from the removal state, policy and expiration date.
            return backupObjectSavepoints.stream()
                    .map(savepoint -> new SavepointInfoDto()
                            .setType(SavepointRenderingUtils.renderType(savepoint.getType()))
                            .setSize(BooleanUtils.isTrue(showTotalSize) ? savepoint.getConsumed() : null)
                            .setName(RenderingUtils.prettyDate(savepoint.getCreated(), LocaleUtils.getTimestampFormat7()))
                            .setScheduleName(savepoint.getScheduleName())
                            .setStatus(SavepointRenderingUtils.renderStatus(savepoint.getCheckState(), BooleanUtils.isTrue(backupObject.isAccessible())))
                            .setProtectedUntil(SavepointRenderingUtils.renderProtectUntil(
                                    savepoint.getRemovalState(),
                                    savepoint.getProtectedPolicy(),
                                    savepoint.getExpirationDate()
                            ))
                    )
                    .collect(Collectors.toList());
        }

        public String getTotalSizesStr() {
            // The total goes to the report formatter as a decimal string, or as null, together
            // with the storage-type ordinal.
            return SavepointRenderingUtils.prettyBytesReport(totalSizes == null ? null : String.valueOf(totalSizes), dataStorageType);
        }

        public boolean showRecoveryPointType() {
            // True for any tape target; otherwise true only when the storage type is known and is
            // neither FOREVER_INCREMENTAL nor SAAS_REPOSITORY. Because && binds tighter than ||,
            // isBackupToTape alone is enough.
            return isBackupToTape ||
                    dataStorageType != null &&
                            BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.ordinal() != dataStorageType &&
                            BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY.ordinal() != dataStorageType;
        }

        /**
         * Hand-written setters return this for chaining. Each changes only its own field, so
         * derived values such as showTotalSize and savepointInfos are not recomputed.
         */
        public BackupObjectInfoDto setJobName(String jobName) {
            this.jobName = jobName;
            return this;
        }

        public BackupObjectInfoDto setBackupName(String backupName) {
            this.backupName = backupName;
            return this;
        }

        public BackupObjectInfoDto setRepositoryName(String repositoryName) {
            this.repositoryName = repositoryName;
            return this;
        }

        public BackupObjectInfoDto setPoints(Long points) {
            this.points = points;
            return this;
        }

        public BackupObjectInfoDto setTotalSizes(Long totalSizes) {
            this.totalSizes = totalSizes;
            return this;
        }

        public BackupObjectInfoDto setDataStorageType(Integer dataStorageType) {
            this.dataStorageType = dataStorageType;
            return this;
        }

        public BackupObjectInfoDto setSavepointInfos(List<SavepointInfoDto> savepointInfos) {
            this.savepointInfos = savepointInfos;
            return this;
        }

        /**
         * These keep the set-prefixed names of the boolean properties isAccessible and
         * isBackupToTape.
         */
        public BackupObjectInfoDto setAccessible(boolean accessible) {
            this.isAccessible = accessible;
            return this;
        }

        public BackupObjectInfoDto setShowTotalSize(boolean showTotalSize) {
            this.showTotalSize = showTotalSize;
            return this;
        }

        public BackupObjectInfoDto setBackupToTape(boolean backupToTape) {
            this.isBackupToTape = backupToTape;
            return this;
        }

    }

    @Getter
    @Setter
    @Accessors(chain = true)
    public static class SavepointInfoDto {
        private String name;
        private Long size;
        private String type;
        private String scheduleName;
        private String status;
        private String protectedUntil;

        public String getSizeStr() {
            // A null size is passed to prettyBytes unchanged.
            return RenderingUtils.prettyBytes(size);
        }
    }

    @Accessors(chain = true)
    @Getter
    public static class TargetInfoDto {
        @Setter
        private long jobAdded;
        @Setter
        private String jobName;
        @Setter
        private String targetVid;
        @Setter
        private Job.TYPE jobType;
        @Setter
        private Job.TARGET_STORAGE_TYPE targetStorageType;
        @Setter
        private CommonConstants.HvType hvType;
        @Setter
        private String jobUuid;

        public boolean isBackupToTape() {
            // Derived from targetStorageType rather than stored, so a null storage type gives
            // false.
            return Job.TARGET_STORAGE_TYPE.TAPE == targetStorageType;
        }
    }
}
