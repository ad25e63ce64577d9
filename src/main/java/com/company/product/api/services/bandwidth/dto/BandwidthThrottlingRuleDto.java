package com.company.product.api.services.bandwidth.dto;

import com.company.product.api.services.schedule.dto.ScheduleDto;

import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A bandwidth throttling rule as the console lists it. ACTIVE_ON_SCHEDULE is a state of the DTO
 * only: a rule waiting on its schedule whose window covers now. The other constants carry the
 * model's names.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class BandwidthThrottlingRuleDto {

    public enum TYPE {
        GLOBAL,
        PERJOB
    }

    public enum LIMIT_UNIT {
        MBITPS,
        GBITPS
    }

    public enum STATE {
        ACTIVE,
        WAITING_ON_SCHEDULE,
        DISABLED,
        ACTIVE_ON_SCHEDULE
    }

    private Long id;
    private String name;
    private TYPE type;
    private Integer limitNumber;
    private LIMIT_UNIT limitUnit;
    /** vids of the jobs a PERJOB rule limits */
    private Set<String> targetVids;
    /** whether the rule limits transfers at this moment */
    private Boolean activeNow;
    private STATE state;
    private ScheduleDto schedule;
}
