/*
 * Creates, updates and lists execution records of the single items inside one site recovery action
 * execution, using the generic resolver's write and read closures. create appends each item at the
 * next position under its parent, report merges progress and state into a record by id, and
 * getBySiteRecoveryActionExecution returns the items in position order. Failures are wrapped as
 * SiteRecoveryActionItemExecutionServiceException.
 */
package com.company.product.services.job.siteRecoveryActionExecution;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.job.siteRecoveryActionExecution.call.ReportSiteRecoveryActionItemExecutionRequest;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the execution record of each item (object) processed by a site recovery action run.
 */
@Service
public class SiteRecoveryActionItemExecutionService {

    @Autowired
    private GenericResolver gr;

    /**
     * The caller sets the starting progress and state, unlike action executions, which always
     * start RUNNING at 0.
     */
    public SiteRecoveryActionItemExecution create(SiteRecoveryActionExecution siteRecoveryActionExecution, String itemVid, String itemName,
            int progress, SiteRecoveryActionItemExecution.STATE state) throws SiteRecoveryActionItemExecutionServiceException {
        return write(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                // The parent is reattached inside the write so the count and the link both use it
                // there.
                SiteRecoveryActionExecution parent = gr.reattach(siteRecoveryActionExecution);
                // The next position is the number of items the parent already has: a parent with 3
                // items gives the new one position 3, and the first item gets 0.
                int position = gr.getInstanceCount(SiteRecoveryActionItemExecution.class, null, "siteRecoveryActionExecution", parent);
                SiteRecoveryActionItemExecution item = new SiteRecoveryActionItemExecution()
                        .setSiteRecoveryActionExecution(parent)
                        .setItemVid(itemVid)
                        .setItemName(itemName)
                        .setPosition(position)
                        .setProgress(progress)
                        .setState(state)
                        .setStarted(DatetimeUtils.getCurrentDatetime());
                // The caller receives whatever gr.save returns from the closure.
                return (T) gr.save(item);
            }
        });
    }

    /**
     * Stores the reported progress and state. A terminal state sets the finish time; SUCCEEDED
     * sets full progress.
     */
    public void report(ReportSiteRecoveryActionItemExecutionRequest request) throws SiteRecoveryActionItemExecutionServiceException {
        // Read outside the closure, so a request with no item execution fails before the write
        // starts.
        Long id = request.getSiteRecoveryActionItemExecution().getId();
        write(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                SiteRecoveryActionItemExecution item = gr.get(SiteRecoveryActionItemExecution.class, id);
                // An item that no longer exists is skipped silently.
                if (item == null) {
                    return null;
                }
                // Only a non-null progress is copied.
                if (request.getProgress() != null) {
                    item.setProgress(request.getProgress());
                }
                // With no state, the state and finish time keep their stored values, and the
                // record is still saved.
                if (request.getState() != null) {
                    item.setState(request.getState());
                    if (request.getState().isTerminal()) {
                        // Terminal states stamp the finish time; other states leave it as it is.
                        item.setFinished(DatetimeUtils.getCurrentDatetime());
                    }
                    if (request.getState() == SiteRecoveryActionItemExecution.STATE.SUCCEEDED) {
                        // Applied after the reported progress, so SUCCEEDED always ends at
                        // PROGRESS_10000; for example, progress 9000 with SUCCEEDED is stored as
                        // PROGRESS_10000.
                        item.setProgress(CommonConstants.PROGRESS_10000);
                    }
                }
                return (T) gr.save(item);
            }
        });
    }

    public List<SiteRecoveryActionItemExecution> getBySiteRecoveryActionExecution(SiteRecoveryActionExecution siteRecoveryActionExecution)
            throws SiteRecoveryActionItemExecutionServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    // Ordering by position returns the items in the order create appended them.
                    return (T) gr.getMultipleByAttribute(SiteRecoveryActionItemExecution.class, Restriction.asc("position"),
                            "siteRecoveryActionExecution", gr.reattach(siteRecoveryActionExecution));
                }
            });
        } catch (Exception e) {
            // Read failures are wrapped like write failures.
            throw new SiteRecoveryActionItemExecutionServiceException(e);
        }
    }

    private <T> T write(ExecuteAndReturnClosure closure) throws SiteRecoveryActionItemExecutionServiceException {
        try {
            // All writes pass through this method, so callers only see the item service exception.
            return gr.writeAndReturn(closure);
        } catch (Exception e) {
            throw new SiteRecoveryActionItemExecutionServiceException(e);
        }
    }
}
