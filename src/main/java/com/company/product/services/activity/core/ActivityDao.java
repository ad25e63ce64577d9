/*
 * Hibernate queries over Activity rows, used by ActivityService. One method loads the activities
 * created before a cutoff and passes each to a caller-supplied removal closure. The other returns
 * the names of activities whose status is in the running set. Both use the caller's current
 * session.
 */
package com.company.product.services.activity.core;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.closure.ExecuteParamClosure;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ActivityDao {

	@Autowired
	protected SessionFactory sessionFactory;

	public void removeOlderThan(final DateTime limit, final ExecuteParamClosure<Activity> removeClosure) throws ActivityServiceException {
		// Loads every matching row at once, read-only and uncached; the closure does the actual
		// deletion.
		Criteria criteria = sessionFactory.getCurrentSession().createCriteria(Activity.class)
		                                  .add(Restrictions.lt("created", limit))
		                                  .setReadOnly(true)
		                                  .setCacheable(false);

		List<Activity> activities = criteria.list();
		for (Activity activity : activities) {
			try {
				// The first closure that throws ends the loop, so later activities are not passed
				// to it.
				removeClosure.execute(activity);
			} catch (Exception e) {
				throw new ActivityServiceException(e);
			}
		}
		// Pushes the changes the closures made in this session to the database before returning.
		sessionFactory.getCurrentSession().flush();
	}



	public List<String> collectsRunningActivityNames() {
		// The statuses are bound as a collection from RUNNING_STATUS, and the query returns only
		// the name column, not whole entities.
		Query query = sessionFactory.getCurrentSession().createQuery(
				"SELECT name FROM Activity WHERE status IN (:statuses)")
				.setParameterList("statuses", Activity.STATUS.RUNNING_STATUS)
				.setReadOnly(true)
				.setCacheable(false);

		return query.list();
	}
}
