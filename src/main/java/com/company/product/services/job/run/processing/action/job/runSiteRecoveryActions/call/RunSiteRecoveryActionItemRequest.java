/*
 * Groups the inputs for running one site recovery action item into a mutable bean. Lombok @Data
 * generates getters, setters, equals, hashCode and toString, and @Accessors(chain = true) makes
 * each setter return this, so a request can be built in one chained expression.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RunSiteRecoveryActionItemRequest {

    private JobRunContext jobRunContext;
    private RunSiteRecoveryActionContext actionRunContext;
    private RunSiteRecoveryActionItemContext actionItemContext;
    private ProgressListener progressListener;

    private SiteRecoveryAction siteRecoveryActionWithDetails;
    private SourceObject siteRecoveryObject;
    private SiteRecoveryActionItemExecution siteRecoveryActionItemExecution;

    /**
     * With the wildcard element types, no element except null can be added through the getter's
     * list, so swap in a whole list with the setter. Both lists start empty, not null.
     */
    private List<? extends SupportsMainSiteRecoveryActionItemRun> mainRunActions = new ArrayList<>();
    private List<? extends SupportsPostSiteRecoveryActionItemRun> postRunActions = new ArrayList<>();

    /**
     * Lombok drops the is prefix of boolean fields, so the accessors are isPlannedFailover() and
     * setPlannedFailover(), and likewise isTestMode() and setTestMode().
     */
    private boolean isPlannedFailover = false;
    private boolean isTestMode = false;

}
