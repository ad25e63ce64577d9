/*
 * Turns storage summaries from the job summary service into report entries for tape targets and
 * backup repositories. getReportStorageInfo fetches the summary by the storage vid and sends it
 * down either the tape branch or the repository branch. Each branch fills an icon, an icon
 * position and a map of labelled properties on the same dto. Repository properties combine summary
 * figures with repository state resolved through gr, and the savings text is derived from
 * compression and deduplication ratios. The protection coverage and icon name hooks here return a
 * disabled response, do nothing, or return null.
 */
package com.company.product.services.reporting.core.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.summary.facade.JobSummaryService;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.dto.BackupRepositorySummaryDto;
import com.company.product.services.job.summary.facade.integration.dto.TapeDeviceStorageSummaryDto;
import com.company.product.services.job.summary.facade.integration.dto.TapeTargetStorageSummaryDto;
import com.company.product.services.job.summary.facade.integration.dto.TapeTargetStorageType;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
import com.company.product.services.tape.TapeConstants;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultReportingIntegration extends AbstractReportingIntegration {

    @Autowired
    private JobSummaryService jobSummaryService;

    @Autowired
    private GenericResolver gr;

    @Override
    public ReportStorageInfoDto getReportStorageInfo(final StorageInfoDto storageInfo) throws ReportingServiceException {
        try {
            final ReportStorageInfoDto reportStoragesInfoDto =
                    new ReportStorageInfoDto().setUuid(storageInfo.getVid()).setName(storageInfo.getName());
            // The summary is looked up only by the storage vid; both other arguments are null.
            final Object summaryInfo = jobSummaryService.getSummaryInfo(null, storageInfo.getVid(), null);
            // Only a tape target summary takes the tape branch. Any other summary is cast to
            // BackupRepositorySummaryDto, so the service must return one of these two types for
            // this vid.
            if (summaryInfo instanceof TapeTargetStorageSummaryDto) {
                addTapeStorageInfo(reportStoragesInfoDto, (TapeTargetStorageSummaryDto) summaryInfo);

                // Set the storageType for tape devices
                reportStoragesInfoDto.setStorageType(Lang.get("service.reporting.storage.backup.tape"));
            } else {
                addBackupRepositoryStorageInfo(storageInfo, reportStoragesInfoDto, (BackupRepositorySummaryDto) summaryInfo);

                // Set the storageType for backup repository
                reportStoragesInfoDto.setStorageType(Lang.get("service.reporting.storage.backup.repo"));
            }

            return reportStoragesInfoDto;
        } catch (JobSummaryServiceException e) {
            throw new ReportingServiceException(e);
        }
    }

    private void addTapeStorageInfo(final ReportStorageInfoDto dto, final TapeTargetStorageSummaryDto summaryInfo) {

        final TapeTargetStorageType.TYPE targetStorageType = summaryInfo.getType();

        final Map<Object, Object> properties = CollectionUtils.<Object, Object>lmap();
        // The type label is the device text, the media pool text, or an empty string when the
        // target is neither.
        final String type = targetStorageType.isTapeDevice() ? Lang.get("service.reporting.tape.tape_device")
                : targetStorageType.isTapeMediaPool() ? Lang.get("service.reporting.tape.tape_mediapool") : "";
        properties.put("service.reporting.tape.type", type);
        properties.put("service.reporting.tape", summaryInfo.getTapeCartridgeCount());

        String icon = "";
        // Icon position defaults to 0. Only a tape device can raise it, and a media pool always
        // stays at 0.
        Integer iconPos = 0;
        if (targetStorageType.isTapeDevice()) {
            // This cast is valid only because isTapeDevice was checked first.
            final String location = ((TapeDeviceStorageSummaryDto) summaryInfo).getLocation();
            properties.put("service.reporting.tape.location", location);
            final TapeDevice tapeDevice = InventoryUtils.get(gr, summaryInfo.getVid());
            final ApiConstants.STATE state = DtoHelperService.convertTo(ApiConstants.STATE.class, tapeDevice.getStateInfo().getState());
            // WARNING maps to position 1, and INACCESSIBLE or ERROR map to 2. Every other state
            // leaves 0.
            switch (state) {
                case WARNING:
                    iconPos = 1;
                    break;
                case INACCESSIBLE:
                case ERROR:
                    iconPos = 2;
                    break;
            }
            // The target storage constant is matched by the enum name of the summary type;
            // EnumUtils.getEnum yields null when no constant has that name. Only the device branch
            // passes a device type.
            icon = RenderingUtils.getTapeTargetStorageIconPath(RenderingUtils.ICON_SIZE.SZ_24,
                    EnumUtils.getEnum(CommonConstants.TARGET_TAPE_STORAGE.class, targetStorageType.toString()),
                    DtoHelperService.convertTo(TapeConstants.DEVICE_TYPE.class, tapeDevice.getType()));
        } else {
            icon = RenderingUtils.getTapeTargetStorageIconPath(RenderingUtils.ICON_SIZE.SZ_24,
                    EnumUtils.getEnum(CommonConstants.TARGET_TAPE_STORAGE.class, targetStorageType.toString()), null);
        }

        dto.setIcon(icon).setIconPos(iconPos).setProperties(properties);

    }

    private void addBackupRepositoryStorageInfo(final StorageInfoDto storageInfo,
                                                final ReportStorageInfoDto dto,
                                                final BackupRepositorySummaryDto summaryInfo) {

        // Properties are built first, then the icon and position, and all three are set on the dto
        // in one chained call.
        final Map<Object, Object> properties = createBackupRepositoryProperties(storageInfo, summaryInfo);

        final ImmutablePair<String, Integer> iconInfo = getStorageIconAndPosition(storageInfo);

        dto.setIcon(iconInfo.getOne()).setIconPos(iconInfo.getTwo()).setProperties(properties);
    }

    private Map<Object, Object> createBackupRepositoryProperties(final StorageInfoDto storageInfo,
                                                                 final BackupRepositorySummaryDto repositorySummaryDto) {
        // LinkedHashMap keeps insertion order, so the order of the puts below is the order in
        // which the properties are iterated.
        final Map<Object, Object> properties = new LinkedHashMap<>();

        // valueOf throws IllegalArgumentException if the summary type string is not a TYPE
        // constant name.
        final BackupRepository.TYPE type = BackupRepository.TYPE.valueOf(repositorySummaryDto.getType());

        // Only cloud repositories get a type label; on-premises repositories get free space
        // instead (see below).
        if (BackupRepository.TYPE.isCloudRepository(type)) {
            properties.put("service.reporting.storage.type", getStorageTypeBy(type));
        }

        properties.put("service.reporting.storage.status", getBackupRepositoryTextStatus(storageInfo.getVid()));

        // containsAny checks whether the type name contains either constant name as a substring.
        // Backblaze and S3-compatible repositories show the storage name as the account, while
        // Azure Blob shows the account from the summary.
        if (StringUtils.containsAny(type.name(), BackupRepository.TYPE.BACKBLAZE.name(), BackupRepository.TYPE.S3_COMPATIBLE.name())) {
            properties.put("service.reporting.storage.account", storageInfo.getName());
        } else if (type == BackupRepository.TYPE.AZURE_BLOB) {
            properties.put("service.reporting.storage.account", repositorySummaryDto.getStorageAccount());
        }

        if (type == BackupRepository.TYPE.AZURE_BLOB) {
            properties.put("service.reporting.storage.container", repositorySummaryDto.getStorageContainer());
        }

        if (BackupRepository.TYPE.isS3Compatible(type)) {
            properties.put("service.reporting.storage.bucket", repositorySummaryDto.getBucket());
        }

        // Free space is shown only for non-cloud repositories. It combines free bytes, the free
        // share of the summary size, and the size reported on storageInfo.
        if (!BackupRepository.TYPE.isCloudRepository(type)) {
            final String freeSpace = Lang.get(
                    "service.reporting.storage.free.info",
                    com.company.product.utils.RenderingUtils.prettyBytes(repositorySummaryDto.getFree()),
                    com.company.product.utils.RenderingUtils.percentToStr(repositorySummaryDto.getFree(), repositorySummaryDto.getSize()),
                    com.company.product.utils.RenderingUtils.prettyBytes(storageInfo.getSize()));

            properties.put("service.reporting.storage.free", freeSpace);
        }

        // Objects.equals also treats two null values as equal, which selects the shorter text.
        final boolean shouldNotDisplayUsedSpaceReclaimed = type == BackupRepository.TYPE.FEDERATED
                || Objects.equals(repositorySummaryDto.getAllocated(), repositorySummaryDto.getConsumed());
        final String usedSpace;
        if (shouldNotDisplayUsedSpaceReclaimed) {
            usedSpace = Lang.get("service.reporting.storage.used.info.without.reclaimed.info",
                    com.company.product.utils.RenderingUtils.prettyBytes(repositorySummaryDto.getConsumed()));
        } else {
            // Otherwise the second figure is allocated minus consumed. For example, allocated 10
            // GB and consumed 7 GB gives 3 GB.
            usedSpace = Lang.get(
                    "service.reporting.storage.used.info",
                    com.company.product.utils.RenderingUtils.prettyBytes(repositorySummaryDto.getConsumed()),
                    com.company.product.utils.RenderingUtils.prettyBytes(repositorySummaryDto.getAllocated() - repositorySummaryDto.getConsumed()));
        }

        properties.put("service.reporting.storage.used", usedSpace);

        // Savings are skipped for federated repositories and for the SaaS data storage type.
        if (type != BackupRepository.TYPE.FEDERATED && isSupportSavingSpace(repositorySummaryDto.getDataStorageType())) {
            final String savingSpace = getStorageSavingsString(repositorySummaryDto.getConsumed(), repositorySummaryDto.getCompression(),
                    repositorySummaryDto.getCompressionRatio(), repositorySummaryDto.getDeduplication(),
                    repositorySummaryDto.getDeduplicationRatio(), repositorySummaryDto.getLogicalSize());
            properties.put("service.reporting.storage.saving.space", savingSpace);
        }

        return properties;
    }

    /**
     * Types without their own case, which includes any non-cloud type, fall back to the enum's
     * toString text.
     */
    private String getStorageTypeBy(final BackupRepository.TYPE type) {
        switch (type) {
            case AZURE_BLOB:
                return Lang.get("service.reporting.storage.type.azure");
            case BACKBLAZE:
                return Lang.get("service.reporting.storage.type.backblaze");
            case S3_COMPATIBLE:
                return Lang.get("service.reporting.storage.type.s3Compatible");
            case WASABI:
                return Lang.get("service.reporting.storage.type.wasabi");
            case AMAZON_S3:
                return Lang.get("service.reporting.storage.type.amazonS3");
            default:
                return type.toString();
        }
    }

    /**
     * Resolves the repository from inventory through gr by its vid.
     */
    protected BackupRepository getBackupRepository(final String vid) {
        return InventoryUtils.get(gr, vid);
    }

    protected ImmutablePair<String, Integer> getStorageIconAndPosition(final StorageInfoDto storageInfo) {
        // Icon and position come from the storage vid, state and location, with getIconNameFor
        // passed as the name lookup; in this class that lookup returns null.
        return RenderingUtils.getStorageIconAndPos(RenderingUtils.ICON_SIZE.SZ_24,
                storageInfo.getVid(), storageInfo.getState(), this::getIconNameFor, storageInfo.getLocation());
    }

    private boolean isSupportSavingSpace(final String dataStorageType) {
        // Comparison ignores case, so any casing of the SaaS repository type string turns savings
        // off.
        return !dataStorageType.equalsIgnoreCase(BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY.toString());
    }

    @Override
    public List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(final ReportingConstants.OUTPUT_TYPE outputType)
            throws ReportingServiceException {
        // Whatever the output type, the result is a single response marked as not enabled.
        final List<CollectProtectionCoverageInfoResponse> responses = new ArrayList<>();
        responses.add(new CollectProtectionCoverageInfoResponse().setEnabled(false));
        return responses;
    }

    /**
     * Does nothing, so the map passed in is left unchanged.
     */
    @Override
    public void collectFailedProtectedMachine(final Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> map,
                                              final String vid,
                                              final String jobName,
                                              final String error,
                                              final DateTime started,
                                              final boolean escapeHtml) {
    }

    @Override
    public String getIconNameFor(final String vid) {
        // No icon name is provided for any vid in this class.
        return null;
    }

    String getStorageSavingsString(final Long consumed, final ApiConstants.COMPRESSION compression, final int compressionRatio,
                                   final boolean deduplication,
                                   final int deduplicationRatio,
                                   final Long logicalSize) {
        // Checks run in order, so disabled compression with no deduplication reports DISABLED even
        // when consumed is null or 0. After that, null consumed means no data yet, and 0 means no
        // data.
        final String result;
        if (compression.equals(ApiConstants.COMPRESSION.DISABLED) && !deduplication) {
            result = Lang.get("service.reporting.storage.saving.space.DISABLED");
        } else if (consumed == null) {
            result = Lang.get("service.reporting.storage.saving.space.NO_DATA_YET");
        } else if (0 == consumed) {
            result = Lang.get("service.reporting.storage.saving.space.NO_DATA");
        } else {
            result = getStorageSavingInfo(consumed, compressionRatio, deduplicationRatio, logicalSize);
        }
        return result;
    }

    /*
        Estimates the saved space from the compression ratio combined with either the logical size
        of the original data, if it is known, or the deduplication ratio otherwise.
        Ratios are given in hundredths of a percent.
    */
    String getStorageSavingInfo(final Long consumed, final int compressionRatio,
                                final int deduplicationRatio, final Long logicalSize) {
        // getStorageSavingsString calls this only after ruling out null and zero consumed. NO_DATA
        // is the result if neither ratio applies.
        String result = Lang.get("service.reporting.storage.saving.space.NO_DATA");

        // Logical size is used only when it is at least the consumed size. Otherwise the
        // deduplication ratio is used.
        final boolean hasLogical = (logicalSize != null) && (consumed != null) && (consumed > 0) && (logicalSize >= consumed);
        // A ratio of 0 or 10000 (100%) means no reduction, so it is ignored. Deduplication is
        // never ignored when a usable logical size exists.
        final boolean doNotUseCompression = (compressionRatio == 0) || (compressionRatio == 10000);
        final boolean doNotUseDeduplication = !hasLogical && ((deduplicationRatio == 0) || (deduplicationRatio == 10000));

        if (doNotUseCompression && doNotUseDeduplication) {
            return result;
        }

        // cr and idr are percentages of the original size that remain after compression and after
        // deduplication, respectively.
        final double cr = compressionRatio / 100d;

        // Example with a logical size: consumed 1000 and logical size 4000 give idr = 25. Without
        // one, a deduplication ratio of 2000 gives idr = 100 - 20 = 80.
        final double idr = hasLogical
                ? Math.min(100d, 100d * consumed.doubleValue() / logicalSize.doubleValue())
                : 100d - (deduplicationRatio / 100d);

        // dsrr is the stored percentage of the original size. It is the product of both factors
        // when both apply. For example, cr 50 and idr 25 give 50/100 × 25/100 × 100 = 12.5.
        final double dsrr = doNotUseCompression ? idr : (doNotUseDeduplication ? cr : (cr / 100d * (idr / 100d) * 100d));
        // eos— evaluated original size
        final double eos = dsrr > 0 ? consumed.doubleValue() / (dsrr / 100d) : consumed.doubleValue();

        // Continuing the example, the saving is 100 - 12.5 = 87.5 percent and 8000 - 1000 = 7000
        // bytes.
        final double savingPercent = 100d - dsrr;
        final Long savingSpace = Math.round(eos - consumed);
        result = Lang.get("service.reporting.storage.saving.space.info",
                com.company.product.utils.RenderingUtils.percentPointsToStr(savingPercent),
                com.company.product.utils.RenderingUtils.prettyBytes(savingSpace));
        return result;
    }

    private String getBackupRepositoryTextStatus(final String vid) {
        String result;
        // A repository not found in inventory is reported as not available rather than failing.
        final BackupRepository br = InventoryUtils.get(gr, vid);
        if (br == null) {
            return Lang.get("common.na");
        }

        final StateInfo stateInfo = br.getStateInfo();
        final BackupRepositoryStats backupRepositoryStats = br.getStats();
        // A missing backup count is treated as zero, which selects the no-backup text below.
        final long backupCount = null != backupRepositoryStats.getBackupCount() ? backupRepositoryStats.getBackupCount() : 0;

        // A missing state is also reported as not available. This check comes after the stats are
        // read.
        if (null == stateInfo) {
            return Lang.get("common.na");
        }

        // The checks run in priority order: inaccessible, inconsistent, detached, running
        // operation status, then by backup count.
        if (stateInfo.getState().isInaccessible()) {
            result = Lang.get("service.reporting.storage.backup.repo.inaccessible");
        }
        else if (!stateInfo.getConsistent()) {
            result = Lang.get("service.reporting.storage.backup.repo.inconsistent");
        }
        else if (!stateInfo.getAttached()) {
            result = Lang.get("service.reporting.storage.backup.repo.detached");
        }
        else {
            // Statuses not listed are reported by backup count; a negative count throws
            // FeatureNotSupportedException.
            switch (stateInfo.getStatus()) {
                case SPACE_RECLAIM:
                case STOPPING_SPACE_RECLAIM:
                    result = Lang.get("service.reporting.storage.backup.repo.reclaim.space");
                    break;
                case SELF_HEALING:
                case STOPPING_SELF_HEALING:
                    result = Lang.get("service.reporting.storage.backup.repo.self.healing");
                    break;
                case VERIFY_BACKUPS:
                case STOPPING_VERIFY_BACKUPS:
                    result = Lang.get("service.reporting.storage.backup.repo.verify.backup");
                    break;
                default:
                    if (backupCount == 0) {
                        // Both backup count messages also include the repository's current free
                        // space.
                        result = Lang.get("service.reporting.storage.backup.repo.no.backup",
                                com.company.product.utils.RenderingUtils.prettyBytes(br.getFreeSpace()));
                    } else if (backupCount > 0) {
                        result = Lang.get("service.reporting.storage.backup.repo.backup.exist", backupCount,
                                com.company.product.utils.RenderingUtils.prettyBytes(br.getFreeSpace()));
                    } else {
                        throw new FeatureNotSupportedException();
                    }
            }
        }

        return result;
    }
}
