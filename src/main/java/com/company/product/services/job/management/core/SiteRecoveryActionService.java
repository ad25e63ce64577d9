/*
 * Lists the actions of a site recovery job in the order they run. It looks them up by their job
 * field, sorts them by position with unpositioned actions last, and turns any failure into
 * SiteRecoveryActionServiceException.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the actions of site recovery jobs.
 */
@Service
public class SiteRecoveryActionService {

    @Autowired
    private GenericResolver gr;

    /**
     * The job's actions in the order they run (by position).
     */
    @Transactional(readOnly = true)
    public List<SiteRecoveryAction> getByJob(Job job) throws SiteRecoveryActionServiceException {
        try {
            // The lookup result is copied into a new ArrayList so it can be sorted in place,
            // whatever kind of list the lookup returns.
            List<SiteRecoveryAction> actions = new ArrayList<>(
                    gr.getMultipleByAttribute(SiteRecoveryAction.class, null, SiteRecoveryAction.JOB_FIELD, job));
            // A null position sorts as Integer.MAX_VALUE, so positions 2, null, 1 come out as 1,
            // 2, null. List.sort is stable, so ties keep their lookup order.
            actions.sort(Comparator.comparing(
                    (SiteRecoveryAction a) -> a.getPosition() == null ? Integer.MAX_VALUE : a.getPosition()));
            return actions;
        } catch (Throwable t) {
            // Catching Throwable means every failure, Errors included, reaches callers as this one
            // checked type, with the original as its cause.
            throw new SiteRecoveryActionServiceException(t);
        }
    }
}
