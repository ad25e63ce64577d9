/*
 * Adapts generic policy-rule filtering to AWS, turning each rule into a FilterCriterion over
 * Ec2Instance or Ami fields. getObjectClass picks the model a job targets, isValidForProcessing
 * screens candidates, and the filterBy methods build criteria. Each filterBy method adds the join
 * alias it references (subnet, tags or region) to the caller's alias set. Negative tag rules are
 * resolved through an extra id query, and createAdditionalFilter narrows failover and failback
 * jobs by replication state.
 */
package com.company.product.hypervisors.aws.job.management.policy;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.policy.AbstractPolicyFilterIntegration;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class AwsPolicyFilterIntegration extends AbstractPolicyFilterIntegration {


    @Override
    public Class getObjectClass(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType) {

        // Replica failover and failback, and site recovery with an AWS failover or failback
        // action, target AMIs. All other cases fall through to Ec2Instance, including site
        // recovery with a null or other action.
        if (jobType == Job.TYPE.REPLICA_FAILOVER || jobType == Job.TYPE.REPLICA_FAILBACK) {
            return Ami.class;
        } else if (jobType == Job.TYPE.SITE_RECOVERY && actionType != null) {
            switch (actionType) {

                case AWS_FAILOVER:
                case AWS_FAILBACK:
                    return Ami.class;
            }
        }

        return Ec2Instance.class;
    }

    @Override
    public boolean isValidForProcessing(Identifiable object, boolean includeInaccessible, Job.TYPE jobType) {

        // Both branches apply the same rule: the object must have a root disk. With
        // includeInaccessible it must also not be NOT_FOUND; otherwise it must be accessible. Any
        // object that is not an Ami must be an Ec2Instance, or the cast below throws
        // ClassCastException.
        if (object instanceof Ami) {
            Ami ami  = (Ami) object;
            return ami.hasRootDisk() && (includeInaccessible ? ami.getCondition() != Hierarchical.CONDITION.NOT_FOUND : ami.isAccessible());

        }

        Ec2Instance ec2Instance  = (Ec2Instance) object;
        return ec2Instance.hasRootDisk() && (includeInaccessible ? ec2Instance.getCondition() != Hierarchical.CONDITION.NOT_FOUND : ec2Instance.isAccessible());
    }

    @Override
    public boolean isCollectionFilter(final PolicyRule policyRule) {

        // Only EC2 tag and IP address rules are treated as collection filters; every other rule
        // type returns false.
        switch (policyRule.getType()) {

            case AWS_EC2INSTANCE_TAG:
            case AWS_EC2INSTANCE_IP_ADDRESS:
                return true;

        }
        return false;
    }

    @Override
    protected String getSearchAliasNetworkAttribute() {
        // Network name rules join through the subnet association; filterByNameOfNetwork uses this
        // alias instead of the two unsupported methods below.
        return "subnet";
    }

    @Override
    protected Class getNetworkClass() {
        // Throws FeatureNotSupportedException, as does getNetworkAttribute below;
        // filterByNameOfNetwork in this class calls neither of them.
        throw new FeatureNotSupportedException();
    }

    @Override
    protected String getNetworkAttribute() {
        throw new FeatureNotSupportedException();
    }

    @Override
    public FilterCriterion filterByNameOfNetwork(final PolicyRule policyRule, final Set<String> aliasSet) {

        final FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        final String aliasName = getSearchAliasNetworkAttribute();

        // The alias must be registered in aliasSet so the caller's query joins subnet before the
        // alias path is used.
        aliasSet.add(aliasName);

        return FilterCriterion.create(FilterCriterion.alias(aliasName, "name"), filterType, policyRule.getCriteria());
    }

    @Override
    public FilterCriterion filterByTag(final PolicyRule policyRule, final Set<String> aliasSet) {

        FilterCriterion.TYPE filterType;

        // For a negative rule, the condition is inverted here, so the criterion built below
        // selects the instances to exclude rather than the ones to keep.
        if (policyRule.isNegativeSearchConditions()) {
            filterType = getFilterCriterionType(policyRule, invertSearchCondition(policyRule.getCondition()));
        } else {
            filterType = getFilterCriterionType(policyRule);
        }


        FilterCriterion filterCriterion;

        final String aliasName = "tags";
        aliasSet.add(aliasName);

        // With a second criterion, the tag key and tag value conditions are ANDed, so both must
        // match on the joined tags. Otherwise only the key is checked.
        if (StringUtils.isNotEmpty(policyRule.getSecondCriteria())) {

            filterCriterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);

            final FilterCriterion.TYPE secondFilterType = getFilterCriterionType(policyRule, policyRule.getSecondCondition());
            filterCriterion.setCriteria(FilterCriterion.create(FilterCriterion.alias(aliasName, "tagKey"), filterType, policyRule.getCriteria()),
                    FilterCriterion.create(FilterCriterion.alias(aliasName, "tagValue"), secondFilterType, policyRule.getSecondCriteria()));

        } else {
            filterCriterion = FilterCriterion.create(FilterCriterion.alias(aliasName, "tagKey"), filterType, policyRule.getCriteria());
        }

        if (policyRule.isNegativeSearchConditions()) {

            // Runs the criterion as its own id query on Ec2Instance with the tags alias, then
            // turns the result into a negation on id. For example, if instances 4 and 9 match, the
            // rule becomes id NIN [4, 9].
            final ListResult listResult = gr.getIdList(Ec2Instance.class, Filter.create(filterCriterion).setAliases(CollectionUtils.arl(aliasName)));
            if (listResult.getTotalCount().intValue() > 0) {
                return FilterCriterion.create("id", FilterCriterion.TYPE.NIN, listResult.getList());
            } else {
                // When nothing matches, there is nothing to exclude, so a criterion that holds for
                // every row (id not null) is returned.
                return FilterCriterion.create("id", FilterCriterion.TYPE.NOT_NULL);
            }

        }

        return filterCriterion;
    }

    @Override
    public FilterCriterion filterByLocation(final PolicyRule policyRule, final Set<String> aliasSet, final Job.TYPE jobType,
                                            final SiteRecoveryAction.TYPE actionType) {


        final FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        // The location vid is decoded twice: once for its TypeInfo and once for its numeric id.
        final TypeInfo targetType = InventoryTypeService.getTypeInfoFromVid(policyRule.getLocationTargetVid());
        final Long objectId = InventoryTypeService.getIdFromVid(policyRule.getLocationTargetVid());

        // Job-and-group locations are delegated to the replication-target criterion for AWS; the
        // region alias is not added in that case.
        if (policyRule.getLocationType() == PolicyRule.LOCATION_TYPE.JOB_AND_GROUP) {

            return getReplicationTargetItemsFilterCriterion(objectId, targetType,
                    CommonConstants.HvType.AWS, jobType, filterType, actionType);
        }

        final String aliasName = "region";
        aliasSet.add(aliasName);

        // Other locations compare the region id with the decoded object id.
        return FilterCriterion.create(FilterCriterion.alias(aliasName, "id"), filterType, objectId);
    }

    @Override
    public FilterCriterion filterByPowerState(final PolicyRule policyRule) {

        final FilterCriterion.TYPE filterType;

        // These three cases all mean "running": IS ON, IS_NOT OFF and IS_NOT SUSPENDED give EQ on
        // RUNNING, and every other combination gives NEQ. For example, IS OFF yields state NEQ
        // RUNNING.
        if ((policyRule.getCondition() == PolicyRule.SEARCH_CONDITION.IS && policyRule.getPowerState() == PolicyRule.POWER_STATE.ON)
                || (policyRule.getCondition() == PolicyRule.SEARCH_CONDITION.IS_NOT && policyRule.getPowerState() == PolicyRule.POWER_STATE.OFF)
                || (policyRule.getCondition() == PolicyRule.SEARCH_CONDITION.IS_NOT && policyRule.getPowerState() == PolicyRule.POWER_STATE.SUSPENDED)) {

            filterType = FilterCriterion.TYPE.EQ;
        } else {
            filterType = FilterCriterion.TYPE.NEQ;
        }

        return FilterCriterion.create("state", filterType, convertTo(Ec2Instance.STATE.class, Ec2Instance.STATE.RUNNING));
    }

    @Override
    public FilterCriterion createAdditionalFilter(final Job.TYPE jobType, final SiteRecoveryAction.TYPE actionType, final boolean isRunOnIct) {

        // isRunOnIct is checked first and disables the extra filter for every job type.
        if (isRunOnIct) {
            return null;
        } else if (jobType == Job.TYPE.REPLICA_FAILOVER) {
            // Failover and failback use the same criteria whether they come from a replica job or
            // a site recovery AWS action. Failback keeps only items whose replicationState is
            // FAILOVER.
            return getFailoverFilterCriterion();
        } else if (jobType == Job.TYPE.REPLICA_FAILBACK) {
            return FilterCriterion.create("replicationState", FilterCriterion.TYPE.EQ, VirtualMachine.REPLICATION_STATE.FAILOVER);
        } else if (jobType == Job.TYPE.SITE_RECOVERY && actionType != null) {
            switch (actionType) {
                case AWS_FAILOVER:
                    return getFailoverFilterCriterion();
                case AWS_FAILBACK:
                    return FilterCriterion.create("replicationState", FilterCriterion.TYPE.EQ, VirtualMachine.REPLICATION_STATE.FAILOVER);
            }
        }
        // All other job types, and site recovery with a null or other action, get no additional
        // filter.
        return null;
    }

}
