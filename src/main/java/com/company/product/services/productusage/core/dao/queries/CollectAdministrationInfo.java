/*
 * Reads administration usage counters in one query that returns exactly one row, because it
 * aggregates over Setting without GROUP BY. Counters stored as Setting values are summed by name.
 * The job, policy, transporter host, user and two-factor counts come from independent subqueries.
 * Hibernate's alias-to-bean transformer then copies each column alias into the AdministrationInfo
 * property of the same name.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.AdministrationInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.AllArgsConstructor;

import org.hibernate.Session;
import org.hibernate.transform.Transformers;

@AllArgsConstructor
public final class CollectAdministrationInfo
{
    /**
     * Each CASE casts value only on rows whose name matches, so other settings with non-numeric
     * values never reach the cast; for example, the rows (auto update name, '3') and (another
     * name, 'abc') give noOfAutoUpdateRuns 3. If Setting has no rows, the SUMs become null while
     * the subquery counts still hold. Global search and API call counts use long and the rest use
     * int, so the AdministrationInfo property types must match.
     */
    private static final String QUERY_ADMINISTRATION_INFO =
            """
            SELECT
               CAST(SUM(CASE WHEN name = :nameAutoUpdate THEN CAST(value AS int) ELSE 0 END) as int) AS noOfAutoUpdateRuns,
               CAST(SUM(CASE WHEN name = :nameLiveChat THEN CAST(value AS int) ELSE 0 END) as int) AS noOfLiveChatSessions,
               CAST((SELECT COUNT(*) FROM Job j JOIN JobScheduleProperties props ON j.id = props.job where props.triggerItem is not null) as int) AS noOfJobsScheduledAfterAnother,
               CAST(SUM(CASE WHEN name = :nameSelfBackup THEN CAST(value AS int) ELSE 0 END) as int) AS noOfSelfBackupRuns,
               CAST((SELECT COUNT(*) FROM Job j JOIN PolicyRuleGroup policy ON j.policyRuleGroup = policy.id) as int) AS noOfPolicyBasedJobs,
               CAST((SELECT COUNT(*) FROM TransporterHost WHERE type = :transporterPhysical) as int) AS noOfPhysicalAgentNodes,
               CAST((SELECT COUNT(*) FROM TransporterHost WHERE type = :transporterVmAgent) as int) AS noOfVmAgentNodes,
               CAST(SUM(CASE WHEN name = :nameCalendar THEN CAST(value AS int) ELSE 0 END) as int) AS noOfJobsCreatedFromCalendarView,
               CAST(SUM(CASE WHEN name = :nameGlobalSearch THEN CAST(value AS long) ELSE 0 END) as long) AS noOfGlobalSearchRuns,
               CAST((SELECT COUNT(*) FROM User WHERE type = :userTypeAd AND loggedInCount > 0) as int) AS noOfAdUsersLoggedIn,
               CAST((SELECT COUNT(*) FROM User WHERE type = :userTypeAd AND state = :userStateEnabled AND loggedInCount > 0) as int) AS noOfEnabledAdUsersLoggedIn,
               CAST((SELECT COUNT(*) FROM User u JOIN TwoFaInfo fa ON u.twoFaInfo = fa.id WHERE fa.enabled = true) as int) AS noOfEnabled2FaUsers,
               CAST(SUM(CASE WHEN name = :nameApiCalled THEN CAST(value AS long) ELSE 0 END) as long) AS noOfApisCalledByUser,
               CAST(SUM(CASE WHEN name = :nameLocalUser THEN CAST(value AS int) ELSE 0 END) as int) AS noOfLocalUsersCreated,
               CAST(SUM(CASE WHEN name = :nameCustomRole THEN CAST(value AS int) ELSE 0 END) as int) AS noOfCustomRolesCreated,
               CAST(SUM(CASE WHEN name = :nameBrand THEN CAST(value AS int) ELSE 0 END) as int) AS noOfBrandConfigurationsUpdated
            FROM Setting
            """;

    /**
     * Supplied by the caller and only borrowed; nothing here opens or closes it.
     */
    private final Session session;

    public AdministrationInfo run()
    {
        // Every named parameter in the query must be bound here or execution fails; setting names
        // are bound as literal strings, and the host and user filters as enum constants.
        return (AdministrationInfo) session.createQuery(QUERY_ADMINISTRATION_INFO)
                .setParameter("nameAutoUpdate", "system.product.usage.auto.update.run.count")
                .setParameter("nameLiveChat", "system.product.usage.live.chat.started.count")
                .setParameter("nameSelfBackup", "system.product.usage.self.backup.run.count")
                .setParameter("transporterPhysical", TransporterHost.TYPE.PHYSICAL)
                .setParameter("transporterVmAgent", TransporterHost.TYPE.VMAGENT)
                .setParameter("nameCalendar", "system.product.usage.job.created.from.calendar.count")
                .setParameter("nameGlobalSearch", "system.product.usage.global.search.run.count")
                .setParameter("userTypeAd", User.TYPE.ACTIVE_DIRECTORY)
                .setParameter("userStateEnabled", User.STATE.ENABLED)
                .setParameter("nameApiCalled", "system.product.usage.api.called.by.user.count")
                .setParameter("nameLocalUser", "system.product.usage.local.user.created.count")
                .setParameter("nameCustomRole", "system.product.usage.custom.role.created.count")
                .setParameter("nameBrand", "system.product.usage.brand.configuration.updated.count")
                .setResultTransformer(Transformers.aliasToBean(AdministrationInfo.class))
                .getSingleResult();
    }
}
