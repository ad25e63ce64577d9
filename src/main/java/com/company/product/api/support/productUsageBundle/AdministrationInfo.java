package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Administration figures of the usage bundle: how often features were used and how many users, roles and agents there are.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class AdministrationInfo {

    private Integer noOfAutoUpdateRuns;
    private Integer noOfLiveChatSessions;
    private Integer noOfJobsScheduledAfterAnother;
    private Integer noOfSelfBackupRuns;
    private Integer noOfPolicyBasedJobs;
    private Integer noOfPhysicalAgentNodes;
    private Integer noOfVmAgentNodes;
    private Integer noOfJobsCreatedFromCalendarView;
    private Long noOfGlobalSearchRuns;
    private Integer noOfAdUsersLoggedIn;
    private Integer noOfEnabledAdUsersLoggedIn;
    private Integer noOfEnabled2FaUsers;
    private Long noOfApisCalledByUser;
    private Integer noOfLocalUsersCreated;
    private Integer noOfCustomRolesCreated;
    private Integer noOfBrandConfigurationsUpdated;
}
