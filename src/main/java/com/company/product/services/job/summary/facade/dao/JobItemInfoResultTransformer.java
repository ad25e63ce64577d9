/*
 * Maps each row of the job list query, by column position, into a DTO: ordinal columns become enum
 * names, the epoch-millisecond start becomes a DateTime, and flag columns become Booleans.
 * transformList returns the list it is given.
 */
package com.company.product.services.job.summary.facade.dao;

import com.company.product.api.services.job.summary.dto.JobBasicInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.hibernate.DaoUtils;

import java.util.List;

import org.hibernate.transform.ResultTransformer;
import org.joda.time.DateTime;

/**
 * Turns a row of the job list query into a JobBasicInfoDto. Columns, in order: job id, name, type,
 * hypervisor type, enabled, licensed, status, has Azure page blob repository, job priority, last
 * run state, last run start (epoch ms), last run speed. Enum columns hold ordinals.
 */
class JobItemInfoResultTransformer implements ResultTransformer {

    private static final long serialVersionUID = 1L;

    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {
        // Columns are read by index and the aliases are ignored, so the query's select order must
        // match these indexes.
        Integer type = DaoUtils.asInt(tuple, 2);
        Integer hvType = DaoUtils.asInt(tuple, 3);
        Integer status = DaoUtils.asInt(tuple, 6);
        Integer lastRunState = DaoUtils.asInt(tuple, 9);
        // Epoch milliseconds; for example, 0 becomes the DateTime of the Unix epoch.
        Long lastRunDate = DaoUtils.asLong(tuple, 10);
        // A null ordinal stays null; otherwise the enum constant at that index is looked up, so 0
        // gives the name of the first constant, and an index past the end throws
        // ArrayIndexOutOfBoundsException.
        return new JobBasicInfoDto()
                .setId(DaoUtils.asLong(tuple, 0))
                .setName(DaoUtils.asString(tuple, 1))
                .setType(type == null ? null : Job.TYPE.values()[type].name())
                .setHvType(hvType == null ? null : CommonConstants.HvType.values()[hvType].name())
                .setEnabled(asBoolean(tuple[4]))
                .setLicensed(asBoolean(tuple[5]))
                .setStatus(status == null ? null : Job.STATUS.values()[status].name())
                .setHasAzurePageBlobRepository(asBoolean(tuple[7]))
                .setJobPriority(DaoUtils.asInt(tuple, 8))
                .setLastRunStatus(lastRunState == null ? null : JobExecution.STATE.values()[lastRunState].name())
                .setLastRunDate(lastRunDate == null ? null : new DateTime(lastRunDate))
                .setLastRunSpeed(DaoUtils.asLong(tuple, 11));
    }

    /**
     * Accepts the Boolean, numeric or textual forms a driver may return for a flag column and
     * keeps null as null.
     */
    private static Boolean asBoolean(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof Number n) {
            // Any non-zero integer value is true, so 1 and -1 both give true; intValue truncates
            // first, so 0.5 gives false.
            return n.intValue() != 0;
        }
        // Boolean.valueOf is true only for the text true in any case, so any other text, such as
        // yes or 1, gives false.
        return Boolean.valueOf(value.toString());
    }

    @SuppressWarnings("rawtypes")
    @Override
    public List transformList(List collection) {
        // Rows are already turned into DTOs by transformTuple, so the list is returned as it is.
        return collection;
    }
}
