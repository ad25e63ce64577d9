package com.company.product.services.reporting.core.integration.call;

import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The protection coverage of one hypervisor type: its protected and unprotected items (and, for
 * types with them, parent items such as hosts or accounts) as table rows, the VM verification
 * outcomes, the title suffix naming the items, and the weight ordering the types in the report.
 * A disabled response (type not in use) is left out.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CollectProtectionCoverageInfoResponse {

    private boolean enabled = true;
    private int weight;
    private String titleSuffix;
    private String parentTitleSuffix;
    private ProtectionInfoDto protectedItemsInfo;
    private ProtectionInfoDto unprotectedItemsInfo;
    private ProtectionInfoDto protectedParentItemsInfo;
    private ProtectionInfoDto unprotectedParentItemsInfo;
    private Map<JobExecutionStep.VERIFICATION_STATE, Integer> verificationStates = new EnumMap<>(JobExecutionStep.VERIFICATION_STATE.class);

    /**
     * The protected rows followed by the unprotected rows.
     */
    public List<String[]> getAllRows() {
        return join(protectedItemsInfo, unprotectedItemsInfo);
    }

    /**
     * The protected parent rows followed by the unprotected parent rows.
     */
    public List<String[]> getAllParentRows() {
        return join(protectedParentItemsInfo, unprotectedParentItemsInfo);
    }

    private static List<String[]> join(ProtectionInfoDto first, ProtectionInfoDto second) {
        List<String[]> rows = new ArrayList<>();
        if (first != null && first.getRows() != null) {
            rows.addAll(first.getRows());
        }
        if (second != null && second.getRows() != null) {
            rows.addAll(second.getRows());
        }
        return rows;
    }
}
