/*
 * Mutable holder pairing a date with a list of job speed entries; setters return the instance for
 * chaining, and the all-args constructor takes the date first, then the list.
 */
package com.company.product.services.job.summary.facade.call;

import com.company.product.services.job.summary.facade.dto.JobSpeedInfoDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class JobSpeedStatisticDto
{
    private DateTime date;
    private List<JobSpeedInfoDto> speedInfoDtoList;
}
