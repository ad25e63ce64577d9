package com.company.product.services.activity.core.integration.job.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/**
 * Queries over job run activities. Runs in the caller's transaction.
 */
@Repository
public class ActivityJobRunDao {

    /**
     * Ids per IN clause, to stay within the databases' parameter limits.
     */
    private static final int BATCH_SIZE = 500;

    @Autowired
    @Qualifier("sessionFactory")
    private SessionFactory sessionFactory;

    /**
     * The ids of the job run activities of these job executions.
     */
    @SuppressWarnings("unchecked")
    public List<Long> getActivityJobRunIds(Collection<Long> jobExecutionIds) {
        List<Long> result = new ArrayList<>();
        if (jobExecutionIds == null || jobExecutionIds.isEmpty()) {
            return result;
        }
        List<Long> ids = new ArrayList<>(jobExecutionIds);
        for (int from = 0; from < ids.size(); from += BATCH_SIZE) {
            List<Long> batch = ids.subList(from, Math.min(ids.size(), from + BATCH_SIZE));
            result.addAll(sessionFactory.getCurrentSession()
                    .createQuery("SELECT ajr.id FROM ActivityJobRun ajr WHERE ajr.jobExecutionId IN (:ids)")
                    .setParameterList("ids", batch)
                    .setReadOnly(true)
                    .list());
        }
        return result;
    }
}
