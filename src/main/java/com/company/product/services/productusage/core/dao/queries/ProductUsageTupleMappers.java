/*
 * Converts query tuples into product-usage DTOs. Statistic rows and successful runs map one tuple
 * to one object, while failed-run rows, which repeat per error, are folded into one
 * FailedJobRunInfo per job run holding a list of JobRunErrorInfo. For each error, the object type
 * is chosen from whichever optional columns the tuple carries, checked with hasAlias. When those
 * columns are absent, it falls back on the job type and hv type or on the related vid. All methods
 * are static and keep no state.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.FailedJobRunInfo;
import com.company.product.api.support.productUsageBundle.JobRunErrorInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.SuccessfulJobRunInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.event.rendering.util.EventRenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CommonUtils;

import jakarta.persistence.Tuple;
import jakarta.persistence.TupleElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps raw {@code Tuple} rows to the product-usage API DTOs and resolves the
 * (fall-back) object types used in failed-job error reports.
 */
public final class ProductUsageTupleMappers {

    /**
     * These are display labels returned as object types; TAPE is compared against a run's hv type
     * string.
     */
    private static final String VM = "VM";
    private static final String VM_TEMPLATE = "VM Template";
    private static final String PHYSICAL_MACHINE = "Physical machine";
    private static final String OFFICE_365 = "Microsoft 365 item";
    private static final String FILE_SHARE = "File share";
    private static final String HYPER_V = "HYPER_V";
    private static final String INSTANCE = "Instance";
    private static final String TAPE = "TAPE";

    private ProductUsageTupleMappers() {
        // utility
    }

    /**
     * Counts are cast straight to Integer, so the query must select them as int. String.valueOf
     * turns a null jobType or hvType into the text "null".
     */
    public static JobStatisticInfo toJobStatisticInfo(final Tuple tuple) {
        return new JobStatisticInfo()
            .setJobType(String.valueOf(tuple.get("jobType")))
            .setHvType(String.valueOf(tuple.get("hvType")))
            .setNoOfIncrementalRps((Integer) tuple.get("noOfIncrementalRps"))
            .setNoOfFullSyntheticRps((Integer) tuple.get("noOfFullSyntheticRps"))
            .setNoOfFullActiveRps((Integer) tuple.get("noOfFullActiveRps"))
            .setNoOfSuccessfulJobRuns((Integer) tuple.get("noOfSuccessfulJobRuns"))
            .setNoOfFailedJobRuns((Integer) tuple.get("noOfFailedJobRuns"));
    }

    public static SuccessfulJobRunInfo toSuccessfulJobRunInfo(final Tuple tuple) {
        // Bytes become GiB rounded to one decimal: 1610612736 / 1024 / 1024 / 1024 = 1.5. A null
        // total gives 0, and the value must arrive as a Long.
        final double totalSize = tuple.get("backupDataSizeTotal") != null
                                 ? CommonUtils.roundDecimal(((Long) tuple.get("backupDataSizeTotal")).doubleValue() / 1024 / 1024 / 1024, 1)
                                 : 0D;

        return new SuccessfulJobRunInfo()
            .setJobType(String.valueOf(tuple.get("jobType")))
            .setHvType(String.valueOf(tuple.get("hvType")))
            .setNoOfJobObjects((Integer) tuple.get("noOfJobObjects"))
            .setBackupDataSizeTotal(totalSize)
            .setJobRunDurationInMilliseconds((Long) tuple.get("jobRunDurationInMilliseconds"));
    }

    public static List<FailedJobRunInfo> toFailedJobRunInfos(final List<Tuple> tuples) {
        // Insertion order keeps runs in the order their first row appeared.
        var jobRunIdToFailedJobRunInfo = new LinkedHashMap<Long, FailedJobRunInfo>();

        for (Tuple tuple : tuples) {
            // Rows of the same job run are merged into one entry holding all its errors.
            final Long jobRunId = ((Number) tuple.get("jobRunId")).longValue();
            // Only the first row of a run builds the run-level fields. Later rows with the same id
            // reuse that entry and add just their error, so the list from getJobRunErrors must
            // accept adds.
            var failedJobRunInfo = jobRunIdToFailedJobRunInfo.computeIfAbsent(jobRunId, id -> toFailedJobRunInfo(tuple));
            var jobRunErrorInfo = toJobRunErrorInfo(tuple, failedJobRunInfo);
            failedJobRunInfo.getJobRunErrors().add(jobRunErrorInfo);
        }

        return new ArrayList<>(jobRunIdToFailedJobRunInfo.values());
    }

    private static FailedJobRunInfo toFailedJobRunInfo(final Tuple tuple) {
        final Object backupDataSizeTotal = tuple.get("backupDataSizeTotal");
        // Values are read as Number, so any numeric column type works, unlike the Integer and Long
        // casts in toSuccessfulJobRunInfo.
        final double totalSize = backupDataSizeTotal != null
                                 ? CommonUtils.roundDecimal(((Number) backupDataSizeTotal).doubleValue() / 1024 / 1024 / 1024, 1)
                                 : 0D;

        return new FailedJobRunInfo()
            .setJobType(String.valueOf(tuple.get("jobType")))
            .setHvType(String.valueOf(tuple.get("hvType")))
            .setNoOfJobObjects(((Number) tuple.get("noOfJobObjects")).intValue())
            .setBackupDataSizeTotal(totalSize)
            .setJobRunDurationInMilliseconds(((Number) tuple.get("jobRunDurationInMilliseconds")).longValue());
    }

    private static JobRunErrorInfo toJobRunErrorInfo(final Tuple tuple, final FailedJobRunInfo failedJobRunInfo) {
        // The raw reason text goes through the event renderer before it is stored.
        final String formattedReason = EventRenderingUtils.renderEventText((String) tuple.get("reason"), null, false);

        return new JobRunErrorInfo()
            .setCode((String) tuple.get("code"))
            .setReason(formattedReason)
            .setObjectType(resolveFailedObjectType(tuple, failedJobRunInfo));
    }

    private static String resolveFailedObjectType(final Tuple tuple, final FailedJobRunInfo failedJobRunInfo) {
        // Checks run in order: a source hv type column wins, then the VMware backup template flag,
        // then the fallback. hasAlias guards each read because JPA's Tuple.get throws
        // IllegalArgumentException for an alias the query did not select.
        if (hasAlias(tuple, "sourceHvType")) {
            final CommonConstants.HvType sourceHvType = (CommonConstants.HvType) tuple.get("sourceHvType");
            // The template flag is used only when the run's hv type is TAPE. For example, a TAPE
            // run with source VMWARE and isVmTemplate true yields "VM Template"; otherwise the
            // null flag leaves VMware sources as "VM".
            final Boolean isVmTemplate = TAPE.equals(failedJobRunInfo.getHvType()) && hasAlias(tuple, "isVmTemplate")
                                         ? (Boolean) tuple.get("isVmTemplate") : null;
            return getObjectTypeBySourceHvType(sourceHvType, isVmTemplate);
        } else if (Job.TYPE.BACKUP.name().equals(failedJobRunInfo.getJobType())
                   && CommonConstants.HvType.VMWARE.name().equals(failedJobRunInfo.getHvType())
                   && hasAlias(tuple, "vmwareVmTemplate")) {
            return (Boolean) tuple.get("vmwareVmTemplate") ? VM_TEMPLATE : VM;
        }

        return getFallbackObjectType(failedJobRunInfo, (String) tuple.get("relatedVid1"));
    }

    private static String getObjectTypeByRecoveryHvType(final String hvType) {
        // valueOf throws IllegalArgumentException when the hv type string names no HvType
        // constant. For example, "AWS" gives "Instance" and "VMWARE" falls to the default "VM".
        return switch (CommonConstants.HvType.valueOf(hvType)) {
            case PHYSICAL -> PHYSICAL_MACHINE;
            case HYPERV -> HYPER_V;
            case AWS -> INSTANCE;
            default -> VM;
        };
    }

    private static String getObjectTypeBySourceHvType(final CommonConstants.HvType hvType, final Boolean isVmTemplate) {
        return switch (hvType) {
            case PHYSICAL -> PHYSICAL_MACHINE;
            case HYPERV -> HYPER_V;
            case AWS -> INSTANCE;
            case VMWARE -> Boolean.TRUE.equals(isVmTemplate) ? VM_TEMPLATE : VM;
            case OFFICE365 -> OFFICE_365;
            case NAS -> FILE_SHARE;
            default -> VM;
        };
    }

    private static String getFallbackObjectType(final FailedJobRunInfo failedJobRunInfo, final String relatedVid1) {
        final String jobType = failedJobRunInfo.getJobType();
        // Recovery, flash boot and recovery-from-tape runs take the type from the run's hv type.
        // Every other job type uses the related vid, and an absent vid gives an empty string.
        if (Job.TYPE.RECOVERY_VMS.name().equals(jobType) || Job.TYPE.FLASH_BOOT.name().equals(jobType) || Job.TYPE.RECOVERY_VMS_FROM_TAPE.name().equals(jobType)) {
            return getObjectTypeByRecoveryHvType(failedJobRunInfo.getHvType());
        } else {
            return relatedVid1 != null ? InventoryTypeService.fromVid(relatedVid1).getOne() : "";
        }
    }

    private static boolean hasAlias(final Tuple tuple, final String alias) {
        for (TupleElement<?> element : tuple.getElements()) {
            if (alias.equals(element.getAlias())) {
                return true;
            }
        }
        return false;
    }
}
