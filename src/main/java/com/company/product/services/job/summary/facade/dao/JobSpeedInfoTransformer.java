/*
 * Hibernate result transformer that turns each four-column row of job id, job name, speed and
 * target time into a JobSpeedInfoDto. Numeric columns are accepted either as BigInteger or as
 * boxed long values. The target value becomes a Joda DateTime read as epoch milliseconds.
 */
package com.company.product.services.job.summary.facade.dao;

import com.company.product.services.job.summary.facade.dto.JobSpeedInfoDto;

import java.math.BigInteger;
import java.util.List;

import org.hibernate.transform.ResultTransformer;
import org.joda.time.DateTime;

class JobSpeedInfoTransformer implements ResultTransformer
{
    @Override
    public Object transformTuple(Object[] tuple, String[] aliases)
    {
        // The third column is multiplied by eight, so a stored 125 becomes a speed of 1000.
        long speedInByte = (tuple[2] instanceof BigInteger) ? ((BigInteger) tuple[2]).longValue() : (long) tuple[2];
        return new JobSpeedInfoDto()
                .setJobId((tuple[0] instanceof BigInteger) ? ((BigInteger) tuple[0]).longValue() : (long) tuple[0])
                .setJobName((String) tuple[1])
                .setSpeed(speedInByte * 8)
                .setDate(new DateTime((tuple[3] instanceof BigInteger) ? ((BigInteger) tuple[3]).longValue() : (long) tuple[3]));
    }

    @SuppressWarnings("unchecked")
    @Override
    public List transformList(List collection)
    {
        // Rows are already DTOs after transformTuple, so the list is returned unchanged.
        return collection;
    }
}
