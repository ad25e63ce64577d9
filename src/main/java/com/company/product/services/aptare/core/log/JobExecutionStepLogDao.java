package com.company.product.services.aptare.core.log;

import com.company.product.services.aptare.core.log.model.JobExecutionStepLog;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Bulk operations on the data collector log rows.
 */
@Repository
public class JobExecutionStepLogDao {

    @Autowired
    @Qualifier("sessionFactory")
    private SessionFactory sessionFactory;

    /**
     * Deletes the rows created before the given time and returns how many were deleted.
     */
    @Transactional(rollbackFor = Throwable.class)
    public int removeOlderThan(DateTime killAllBefore) {
        return sessionFactory.getCurrentSession()
                .createQuery("DELETE FROM " + JobExecutionStepLog.class.getSimpleName() + " WHERE created < :limit")
                .setParameter("limit", killAllBefore)
                .executeUpdate();
    }
}
