package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A job as the job editor saves and loads it. Job type and hypervisor type carry the names of the
 * model's enums; sources and targets are inventory vids.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class JobDto {

    private Long id;
    private String uuid;
    private String name;
    private String description;
    /** name of the job type (Job.TYPE) */
    private String type;
    /** name of the hypervisor type (CommonConstants.HvType) */
    private String hvType;
    private Long groupId;
    private boolean enabled = true;
    private boolean licensed = true;
    /** vids of the source objects and containers, in job order */
    private String[] sources;
    /** per source, its targets in the order the job type expects them */
    private List<String[]> targets;
    /** the policy that selects the sources, or null */
    private PolicyRuleGroupDto policyRuleGroup;
    private List<SiteRecoveryActionDto> actions;
}
