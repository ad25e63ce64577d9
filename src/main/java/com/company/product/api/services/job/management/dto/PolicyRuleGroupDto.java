package com.company.product.api.services.job.management.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A policy (rule group) as the console shows and edits it: the rules and whether all of them or
 * any of them must match. Enum values carry the names of the model's enums (PolicyRuleGroup,
 * PolicyRule).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class PolicyRuleGroupDto {

    public enum CONDITION {
        ALL,
        ANY
    }

    /**
     * One rule of the policy.
     */
    @Data
    @NoArgsConstructor
    @Accessors(chain = true)
    public static class PolicyRuleDto {
        private Long id;
        /** name of PolicyRule.SEARCH_TYPE */
        private String type;
        /** name of PolicyRule.SEARCH_CONDITION */
        private String condition;
        private String criteria;
        /** name of PolicyRule.SEARCH_CONDITION, for rules with a second criterion (tag values) */
        private String secondCondition;
        private String secondCriteria;
        /** name of PolicyRule.SEARCH_SIZE_TYPE */
        private String sizeType;
        private Long size;
        /** name of PolicyRule.POWER_STATE */
        private String powerState;
        /** name of PolicyRule.LOCATION_TYPE */
        private String locationType;
        private String locationTargetVid;
        private Integer position;
    }

    private Long id;
    private CONDITION condition;
    /** name of CommonConstants.HvType */
    private String hvType;
    private Boolean monitoring;
    private List<PolicyRuleDto> rules = new ArrayList<>();
}
