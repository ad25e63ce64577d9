package com.company.product.api.services.bandwidth.dto;

import com.company.product.api.services.schedule.dto.ScheduleDto;

import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A bandwidth throttling rule to create (no id) or update. The schedule is needed (and kept) only
 * for the state WAITING_ON_SCHEDULE.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class SaveBandwidthThrottlingRuleRequestDto {

    private Long id;
    private BandwidthThrottlingRuleDto.TYPE type;
    private String name;
    private Integer limitNumber;
    private BandwidthThrottlingRuleDto.LIMIT_UNIT limitUnit;
    private BandwidthThrottlingRuleDto.STATE state;
    private ScheduleDto schedule;
    /** vids of the jobs a PERJOB rule limits */
    private Set<String> targetVids;
}
