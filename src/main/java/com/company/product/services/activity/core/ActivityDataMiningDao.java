/*
 * Lists activities for the activities page as one virtual list: the activities whose status is in
 * Activity.STATUS.RUNNING_STATUS first, then all others, each part ordered newest first.
 * listActivities counts both parts, then maps the page offset across the boundary between them,
 * reading the running part first and filling the rest of the page from the others. Queries run
 * read-only in the current Hibernate session.
 */
package com.company.product.services.activity.core;

import com.company.product.services.activity.core.call.ListActivitiesResponse;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.annotations.N;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/**
 * The activity list of the activities page: running activities first, then finished ones, newest
 * first, optionally narrowed to names containing a search text (case-insensitive). Runs in the
 * caller's transaction.
 */
@Repository
public class ActivityDataMiningDao {

    @Autowired
    @Qualifier("sessionFactory")
    private SessionFactory sessionFactory;

    /**
     * One page of the list ({@code start} is the offset, {@code pageSize} the page length) with the
     * counts of running and finished activities that match.
     */
    public ListActivitiesResponse listActivities(int start, int pageSize, @N String searchText) {
        // A blank search means no filter; otherwise the text becomes a lowercase LIKE pattern,
        // e.g. " Backup " gives "%backup%", matched against LOWER(a.name).
        String filter = StringUtils.isBlank(searchText) ? null : "%" + searchText.trim().toLowerCase() + "%";
        int running = count(true, filter);
        int nonRunning = count(false, filter);

        List<Activity> activities = new ArrayList<>();
        // Example: with running = 3, start = 2 and pageSize = 5, the running part gives 1 item
        // from offset 2, remaining drops to 4, and the others are read from offset 0. With start =
        // 5, the others are read from offset 2.
        int offset = Math.max(start, 0);
        // A pageSize of 0 or less means no limit; Integer.MAX_VALUE is the value that makes list
        // leave setMaxResults unset.
        int remaining = pageSize <= 0 ? Integer.MAX_VALUE : pageSize;
        if (offset < running) {
            List<Activity> runningPage = list(true, filter, offset, remaining);
            activities.addAll(runningPage);
            remaining -= runningPage.size();
            offset = 0;
        } else {
            offset -= running;
        }
        if (remaining > 0) {
            activities.addAll(list(false, filter, offset, remaining));
        }
        return new ListActivitiesResponse()
                .setRunningCount(running)
                .setNonRunningCount(nonRunning)
                .setActivities(activities);
    }

    /**
     * One page of the running activities, newest first.
     */
    public List<Activity> getRunningActivities(int start, int pageSize) {
        return list(true, null, Math.max(start, 0), pageSize <= 0 ? Integer.MAX_VALUE : pageSize);
    }

    private int count(boolean running, @N String filter) {
        Query<?> query = sessionFactory.getCurrentSession().createQuery(
                "SELECT COUNT(a.id) FROM Activity a WHERE a.status " + (running ? "IN" : "NOT IN") + " (:statuses)"
                        + (filter != null ? " AND LOWER(a.name) LIKE :filter" : ""));
        query.setParameterList("statuses", Activity.STATUS.RUNNING_STATUS);
        if (filter != null) {
            query.setParameter("filter", filter);
        }
        // COUNT returns a Number whose concrete type Hibernate picks; null counts as 0.
        Number count = (Number) query.setReadOnly(true).uniqueResult();
        return count == null ? 0 : count.intValue();
    }

    @SuppressWarnings("unchecked")
    private List<Activity> list(boolean running, @N String filter, int offset, int limit) {
        // Ordering by id after created gives a fixed order between pages when created times are
        // equal.
        Query<Activity> query = sessionFactory.getCurrentSession().createQuery(
                "FROM Activity a WHERE a.status " + (running ? "IN" : "NOT IN") + " (:statuses)"
                        + (filter != null ? " AND LOWER(a.name) LIKE :filter" : "")
                        + " ORDER BY a.created DESC, a.id DESC");
        query.setParameterList("statuses", Activity.STATUS.RUNNING_STATUS);
        if (filter != null) {
            query.setParameter("filter", filter);
        }
        query.setFirstResult(offset);
        if (limit != Integer.MAX_VALUE) {
            query.setMaxResults(limit);
        }
        return query.setReadOnly(true).list();
    }
}
