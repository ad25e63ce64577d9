package com.company.product.services.job.management.policy;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Turns the rules of a policy into a query over the hypervisor's inventory and returns the items
 * the policy selects. A subclass per hypervisor type names the inventory class and the attributes
 * the rules look at; rules on names, sizes, RAM and CPUs work the same for every hypervisor.
 */
public abstract class AbstractPolicyFilterIntegration {

    @Autowired
    protected GenericResolver gr;

    /**
     * The inventory class the policy selects from for the job (or action) type.
     */
    public abstract Class getObjectClass(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType);

    /**
     * Whether a selected item may go into the job (accessible, protectable...).
     */
    public abstract boolean isValidForProcessing(Identifiable object, boolean includeInaccessible, Job.TYPE jobType);

    /**
     * Rules that filter on a collection attribute (tags, addresses); the query then needs a
     * distinct result.
     */
    public boolean isCollectionFilter(PolicyRule policyRule) {
        return false;
    }

    /**
     * Alias of the networks of the selected items, for rules on network names.
     */
    protected abstract String getSearchAliasNetworkAttribute();

    protected abstract Class getNetworkClass();

    protected abstract String getNetworkAttribute();

    public FilterCriterion filterByName(PolicyRule policyRule) {
        return FilterCriterion.create("name", getFilterCriterionType(policyRule), policyRule.getCriteria());
    }

    public FilterCriterion filterByNameOfNetwork(PolicyRule policyRule, Set<String> aliasSet) {
        String aliasName = getSearchAliasNetworkAttribute();
        aliasSet.add(aliasName);
        return FilterCriterion.create(FilterCriterion.alias(aliasName, "name"), getFilterCriterionType(policyRule),
                policyRule.getCriteria());
    }

    public FilterCriterion filterByTag(PolicyRule policyRule, Set<String> aliasSet) {
        throw new FeatureNotSupportedException("Tag rules are not supported: " + policyRule.getType());
    }

    public FilterCriterion filterByLocation(PolicyRule policyRule, Set<String> aliasSet, Job.TYPE jobType,
                                            SiteRecoveryAction.TYPE actionType) {
        throw new FeatureNotSupportedException("Location rules are not supported: " + policyRule.getType());
    }

    public FilterCriterion filterByPowerState(PolicyRule policyRule) {
        throw new FeatureNotSupportedException("Power state rules are not supported: " + policyRule.getType());
    }

    /**
     * Size rules compare the size in bytes.
     */
    public FilterCriterion filterBySize(PolicyRule policyRule) {
        return FilterCriterion.create("size", getFilterCriterionType(policyRule), policyRule.getSizeInByte());
    }

    /**
     * RAM rules compare the memory in MB.
     */
    public FilterCriterion filterByRam(PolicyRule policyRule) {
        return FilterCriterion.create("memory", getFilterCriterionType(policyRule), policyRule.getSizeInMb());
    }

    public FilterCriterion filterByNumberOfCpu(PolicyRule policyRule) {
        Object value = policyRule.getSize() != null ? policyRule.getSize() : Long.valueOf(policyRule.getCriteria());
        return FilterCriterion.create("numberOfCpus", getFilterCriterionType(policyRule), value);
    }

    /**
     * Conditions every selected item must meet for the job type beside the rules; none by
     * default.
     */
    public FilterCriterion createAdditionalFilter(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType, boolean isRunOnIct) {
        return null;
    }

    /**
     * The items the policy selects, as vids, in the order the query returns them.
     */
    public List<String> collect(PolicyRuleGroup policyRuleGroup, Job.TYPE jobType, SiteRecoveryAction.TYPE actionType,
                                boolean isRunOnIct, boolean includeInaccessible) {
        Set<String> aliases = new LinkedHashSet<>();
        List<FilterCriterion> ruleCriteria = new ArrayList<>();
        List<PolicyRule> rules = policyRuleGroup.getPolicyRules() == null ? new ArrayList<>() : policyRuleGroup.getPolicyRules();
        for (PolicyRule rule : rules) {
            ruleCriteria.add(toCriterion(rule, aliases, jobType, actionType));
        }
        List<FilterCriterion> criteria = new ArrayList<>();
        if (!ruleCriteria.isEmpty()) {
            criteria.add(policyRuleGroup.isAllCondition()
                    ? FilterCriterion.and(ruleCriteria.toArray(new FilterCriterion[0]))
                    : FilterCriterion.or(ruleCriteria.toArray(new FilterCriterion[0])));
        }
        FilterCriterion additional = createAdditionalFilter(jobType, actionType, isRunOnIct);
        if (additional != null) {
            criteria.add(additional);
        }
        Filter filter = Filter.create(criteria).setAliases(new ArrayList<>(aliases)).setUseUnlimitedCount(true);
        ListResult result = gr.getList(getObjectClass(jobType, actionType), filter);

        Set<String> vids = new LinkedHashSet<>();
        for (Object item : result.getList()) {
            if (item instanceof Identifiable identifiable && isValidForProcessing(identifiable, includeInaccessible, jobType)) {
                vids.add(InventoryTypeService.toVid(identifiable));
            }
        }
        return new ArrayList<>(vids);
    }

    /**
     * The criterion of one rule, by what the rule looks at (the end of its search type).
     */
    protected FilterCriterion toCriterion(PolicyRule rule, Set<String> aliases, Job.TYPE jobType,
                                          SiteRecoveryAction.TYPE actionType) {
        String type = rule.getType().name();
        if (type.endsWith("_TAG")) {
            return filterByTag(rule, aliases);
        }
        if (type.endsWith("_LOCATION")) {
            return filterByLocation(rule, aliases, jobType, actionType);
        }
        if (type.contains("_NETWORK")) {
            return filterByNameOfNetwork(rule, aliases);
        }
        if (type.endsWith("_POWER_STATE")) {
            return filterByPowerState(rule);
        }
        if (type.contains("_RAM")) {
            return filterByRam(rule);
        }
        if (type.contains("_CPU")) {
            return filterByNumberOfCpu(rule);
        }
        if (type.contains("_SIZE") || type.endsWith("SIZE")) {
            return filterBySize(rule);
        }
        if (type.endsWith("_NAME")) {
            return filterByName(rule);
        }
        throw new FeatureNotSupportedException("Unsupported policy rule: " + rule.getType());
    }

    protected FilterCriterion.TYPE getFilterCriterionType(PolicyRule policyRule) {
        return getFilterCriterionType(policyRule, policyRule.getCondition());
    }

    /**
     * Text conditions ignore case; numbers compare as numbers.
     */
    protected FilterCriterion.TYPE getFilterCriterionType(PolicyRule policyRule, PolicyRule.SEARCH_CONDITION condition) {
        switch (condition) {
            case CONTAIN:
                return FilterCriterion.TYPE.CONTAINS;
            case DOES_NOT_CONTAIN:
                return FilterCriterion.TYPE.NOT_CONTAINS;
            case EQUAL:
                return policyRule.isSearchByNumberValue() ? FilterCriterion.TYPE.EQ : FilterCriterion.TYPE.IEQ;
            case DOES_NOT_EQUAL:
            case IS_NOT:
                return FilterCriterion.TYPE.NEQ;
            case START_WITH:
                return FilterCriterion.TYPE.STARTS_WITH;
            case END_WITH:
                return FilterCriterion.TYPE.ENDS_WITH;
            case IS_MORE_THAN:
                return FilterCriterion.TYPE.GT;
            case IS_LESS_THAN:
                return FilterCriterion.TYPE.LT;
            case IS:
                return FilterCriterion.TYPE.EQ;
            default:
                throw new FeatureNotSupportedException("Unsupported condition: " + condition);
        }
    }

    /**
     * The positive form of a negative condition and the other way round.
     */
    protected PolicyRule.SEARCH_CONDITION invertSearchCondition(PolicyRule.SEARCH_CONDITION condition) {
        switch (condition) {
            case CONTAIN:
                return PolicyRule.SEARCH_CONDITION.DOES_NOT_CONTAIN;
            case DOES_NOT_CONTAIN:
                return PolicyRule.SEARCH_CONDITION.CONTAIN;
            case EQUAL:
                return PolicyRule.SEARCH_CONDITION.DOES_NOT_EQUAL;
            case DOES_NOT_EQUAL:
                return PolicyRule.SEARCH_CONDITION.EQUAL;
            case IS:
                return PolicyRule.SEARCH_CONDITION.IS_NOT;
            case IS_NOT:
                return PolicyRule.SEARCH_CONDITION.IS;
            default:
                return condition;
        }
    }

    /**
     * The constant of the target enum with the same name.
     */
    protected static <T extends Enum<T>> T convertTo(Class<T> targetClass, Enum<?> value) {
        return value == null ? null : Enum.valueOf(targetClass, value.name());
    }

    /**
     * Failover selects replicas that are in their normal (replicating) state.
     */
    protected FilterCriterion getFailoverFilterCriterion() {
        return FilterCriterion.create("replicationState", FilterCriterion.TYPE.EQ, VirtualMachine.REPLICATION_STATE.NORMAL);
    }

    /**
     * Items that are the replicas (targets) of the replication jobs in a job or group: a location
     * rule "in job/group X" for failover and failback.
     */
    protected FilterCriterion getReplicationTargetItemsFilterCriterion(Long objectId, TypeInfo targetType,
                                                                        CommonConstants.HvType hvType, Job.TYPE jobType,
                                                                        FilterCriterion.TYPE filterType,
                                                                        SiteRecoveryAction.TYPE actionType) {
        List<Job> jobs = new ArrayList<>();
        Object target = InventoryUtils.get(gr, targetType, objectId);
        if (target instanceof Job job) {
            jobs.add(job);
        } else if (target instanceof Group group) {
            jobs.addAll(gr.getMultipleByAttribute(Job.class, null, Job.GROUP_FIELD, group));
        }
        List<Long> ids = new ArrayList<>();
        for (Job job : jobs) {
            if (job.getHvType() != hvType
                    || (job.getType() != Job.TYPE.REPLICATION && job.getType() != Job.TYPE.REAL_TIME_REPLICATION)) {
                continue;
            }
            for (JobObject jo : job.getObjects()) {
                if (jo.getTargetVid() != null) {
                    ids.add(InventoryTypeService.getIdFromVid(jo.getTargetVid()));
                }
            }
        }
        boolean negative = filterType == FilterCriterion.TYPE.NEQ || filterType == FilterCriterion.TYPE.NOT_CONTAINS;
        if (ids.isEmpty()) {
            return negative ? FilterCriterion.create("id", FilterCriterion.TYPE.NOT_NULL)
                    : FilterCriterion.create("id", FilterCriterion.TYPE.NULL);
        }
        return FilterCriterion.create("id", negative ? FilterCriterion.TYPE.NIN : FilterCriterion.TYPE.IN, ids);
    }
}
