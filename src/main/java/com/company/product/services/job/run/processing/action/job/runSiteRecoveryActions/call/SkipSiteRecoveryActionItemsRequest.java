/*
 * Pairs a SiteRecoveryAction with its SiteRecoveryActionExecution in one request; Lombok supplies
 * the no-arg constructor, getters and setters that return this for chaining.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class SkipSiteRecoveryActionItemsRequest {

    private SiteRecoveryAction siteRecoveryActionWithDetails;
    private SiteRecoveryActionExecution siteRecoveryActionExecution;
}
