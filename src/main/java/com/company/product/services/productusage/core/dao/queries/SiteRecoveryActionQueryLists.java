/*
 * Holds fixed, unmodifiable lists of Site Recovery action types bound to the IN parameters of
 * action-run queries.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.List;

/**
 * Shared {@code :param} lists for the Site Recovery action run queries.
 */
public final class SiteRecoveryActionQueryLists {

    /**
     * Actions in this list are labelled FAILOVER and those in FAILBACK_ACTION_TYPES FAILBACK; a
     * type in neither list gets no label.
     */
    public static final List<SiteRecoveryAction.TYPE> FAILOVER_ACTION_TYPES = List.of(
        SiteRecoveryAction.TYPE.VMWARE_FAILOVER,
        SiteRecoveryAction.TYPE.HYPERV_FAILOVER,
        SiteRecoveryAction.TYPE.AWS_FAILOVER
    );

    public static final List<SiteRecoveryAction.TYPE> FAILBACK_ACTION_TYPES = List.of(
        SiteRecoveryAction.TYPE.VMWARE_FAILBACK,
        SiteRecoveryAction.TYPE.HYPERV_FAILBACK,
        SiteRecoveryAction.TYPE.AWS_FAILBACK
    );

    /**
     * The three pair lists split the six failover and failback types by platform, so each type
     * picks exactly one machine table for its size lookup.
     */
    public static final List<SiteRecoveryAction.TYPE> VMWARE_PAIR_TYPES = List.of(
        SiteRecoveryAction.TYPE.VMWARE_FAILOVER,
        SiteRecoveryAction.TYPE.VMWARE_FAILBACK
    );

    public static final List<SiteRecoveryAction.TYPE> HYPERV_PAIR_TYPES = List.of(
        SiteRecoveryAction.TYPE.HYPERV_FAILOVER,
        SiteRecoveryAction.TYPE.HYPERV_FAILBACK
    );

    public static final List<SiteRecoveryAction.TYPE> AWS_PAIR_TYPES = List.of(
        SiteRecoveryAction.TYPE.AWS_FAILOVER,
        SiteRecoveryAction.TYPE.AWS_FAILBACK
    );

    /**
     * Covers VMware and Hyper-V actions in both directions, without the AWS pair.
     */
    public static final List<SiteRecoveryAction.TYPE> VM_HYPERV_ACTION_TYPES = List.of(
        SiteRecoveryAction.TYPE.VMWARE_FAILOVER,
        SiteRecoveryAction.TYPE.HYPERV_FAILOVER,
        SiteRecoveryAction.TYPE.VMWARE_FAILBACK,
        SiteRecoveryAction.TYPE.HYPERV_FAILBACK
    );

    private SiteRecoveryActionQueryLists() {
        // constants
    }
}
