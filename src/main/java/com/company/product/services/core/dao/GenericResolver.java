package com.company.product.services.core.dao;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.closure.ExecuteClosure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.sql.JoinType;
import org.hibernate.type.Type;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The generic data access object every service uses (field "gr"). It runs closures in
 * transactions (read, write, and the "InNew" forms in a transaction of their own), and loads,
 * saves, counts and removes entities of any mapped class on the current Hibernate session of the
 * bean "sessionFactory".
 * <p>
 * Attribute lookups (getSingleByAttribute, getMultipleByAttribute, getInstanceCount, exists,
 * removeByAttribute, ...) take name/value pairs: a null value means "is null", a collection or
 * array means "in" (an empty one matches nothing), any other value means "equals". A Restriction
 * adds joined aliases, OR instead of AND, case-insensitive equality, the order and a row limit.
 * Methods that run a closure roll back on any Throwable the closure throws.
 */
@Repository
public class GenericResolver {

	private static final int ITERATION_BATCH_SIZE = 200;

	@Autowired
	@Qualifier("sessionFactory")
	private SessionFactory sessionFactory;

	// ------------------------------------------------------------------ transactions

	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	public void read(ExecuteClosure closure) throws Exception {
		closure.execute();
	}

	@Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW, rollbackFor = Throwable.class)
	public void readInNew(ExecuteClosure closure) throws Exception {
		closure.execute();
	}

	@Transactional(rollbackFor = Throwable.class)
	public void write(ExecuteClosure closure) throws Exception {
		closure.execute();
	}

	/**
	 * The same for plain Runnable code (a lambda goes to the ExecuteClosure form).
	 */
	@Transactional(rollbackFor = Throwable.class)
	public void write(Runnable code) throws Exception {
		code.run();
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Throwable.class)
	public void writeInNew(ExecuteClosure closure) throws Exception {
		closure.execute();
	}

	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	public <T> T readAndReturn(ExecuteAndReturnClosure closure) throws Exception {
		return closure.execute();
	}

	@Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW, rollbackFor = Throwable.class)
	public <T> T readAndReturnInNew(ExecuteAndReturnClosure closure) throws Exception {
		return closure.execute();
	}

	@Transactional(rollbackFor = Throwable.class)
	public <T> T writeAndReturn(ExecuteAndReturnClosure closure) throws Exception {
		return closure.execute();
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Throwable.class)
	public <T> T writeAndReturnInNew(ExecuteAndReturnClosure closure) throws Exception {
		return closure.execute();
	}

	// ------------------------------------------------------------------ session state

	/**
	 * The instance of the same row in the current session: the object itself when the session
	 * holds it, else a fresh copy loaded by its id (null when the row is gone). An object never
	 * saved (no id) is returned as it is. A collection gives a new list (or set) of its entities
	 * reattached, without the rows that are gone. The result may be taken as a subtype of the
	 * argument's type (a job object given as a source object).
	 */
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public <T, R extends T> R reattach(@N T object) {
		if (object == null) {
			return null;
		}
		if (object instanceof Collection<?> items) {
			Collection<Object> reattached = items instanceof Set<?> ? new LinkedHashSet<>() : new ArrayList<>();
			for (Object item : items) {
				Object managed = reattach(item);
				if (managed != null) {
					reattached.add(managed);
				}
			}
			return (R) reattached;
		}
		Session session = session();
		if (session.contains(object)) {
			// a lazy proxy comes back loaded, so it can still be read once the session is closed
			try {
				Hibernate.initialize(object);
			} catch (org.hibernate.ObjectNotFoundException | jakarta.persistence.EntityNotFoundException gone) {
				return null;
			}
			return (R) object;
		}
		Serializable id = getIdentifier(object);
		if (id == null) {
			return (R) object;
		}
		return (R) session.get(entityClass(object), id);
	}

	/**
	 * Loads a lazy association or collection while the session is open.
	 */
	@Transactional(readOnly = true)
	public void initialize(@N Object proxyOrCollection) {
		if (proxyOrCollection != null) {
			Hibernate.initialize(proxyOrCollection);
		}
	}

	/**
	 * Takes an entity (or each entity of a collection or array) out of the session, so later
	 * changes to it are not written.
	 */
	@Transactional(readOnly = true)
	public void detach(@N Object entities) {
		Session session = session();
		for (Object entity : asItems(entities)) {
			if (session.contains(entity)) {
				session.evict(entity);
			}
		}
	}

	// ------------------------------------------------------------------ save

	/**
	 * Inserts a new entity or updates a detached one, and returns the instance the session now
	 * manages (a merged copy when the session already held another instance of the same row).
	 * A collection saves each of its entities and is returned as given.
	 */
	@Transactional
	public <T> T save(T entity) {
		if (entity instanceof Collection<?> entities) {
			for (Object item : entities) {
				saveOne(item);
			}
			return entity;
		}
		return saveOne(entity);
	}

	@SuppressWarnings("unchecked")
	private <T> T saveOne(T entity) {
		Session session = session();
		try {
			session.saveOrUpdate(entity);
			return entity;
		} catch (NonUniqueObjectException e) {
			return (T) session.merge(entity);
		}
	}

	@Transactional
	public <T> T saveAndFlush(T entity) {
		T saved = save(entity);
		session().flush();
		return saved;
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public <T> T saveInNew(T entity) {
		return saveAndFlush(entity);
	}

	// ------------------------------------------------------------------ get

	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public <T> T get(Class<T> clazz, @N Long id) {
		if (id == null) {
			return null;
		}
		return session().get(clazz, id);
	}

	/**
	 * The entities with these ids, in no particular order; ids without a row are left out.
	 */
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public <T> List<T> get(Class<T> clazz, @N Collection<Long> ids) {
		if (ids == null || ids.isEmpty()) {
			return new ArrayList<>();
		}
		List<T> result = new ArrayList<>();
		List<Long> idList = new ArrayList<>(new HashSet<>(ids));
		for (int from = 0; from < idList.size(); from += ITERATION_BATCH_SIZE) {
			List<Long> batch = idList.subList(from, Math.min(idList.size(), from + ITERATION_BATCH_SIZE));
			result.addAll(session().createCriteria(clazz).add(Restrictions.in("id", batch)).list());
		}
		return result;
	}

	@Transactional(readOnly = true)
	public <T> List<T> get(Class<T> clazz, @N Long[] ids) {
		return ids == null ? new ArrayList<>() : get(clazz, Arrays.asList(ids));
	}

	@Transactional(readOnly = true)
	public <T> T getByUuid(Class<T> clazz, @N String uuid) {
		return uuid == null ? null : getSingleByAttribute(clazz, null, "uuid", uuid);
	}

	@Transactional(readOnly = true)
	public <T> T getByName(Class<T> clazz, @N String name) {
		return name == null ? null : getFirst(clazz, Restriction.asc("id"), "name", name);
	}

	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public <T> List<T> getAll(Class<T> clazz) {
		return session().createCriteria(clazz).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).list();
	}

	@Transactional(readOnly = true)
	public <T> List<T> getAllSortedByName(Class<T> clazz) {
		return getMultipleByAttribute(clazz, Restriction.NAME_ASC_CI);
	}

	@Transactional(readOnly = true)
	public <T> List<T> getSortedByName(Class<T> clazz, Object... attrNameValuePairs) {
		return getMultipleByAttribute(clazz, Restriction.NAME_ASC_CI, attrNameValuePairs);
	}

	/**
	 * Entities whose name holds the pattern (ignoring case) and that match the attributes, sorted
	 * by name.
	 */
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public <T> List<T> searchByPartialName(Class<T> clazz, String pattern, Object... attrNameValuePairs) {
		Criteria criteria = createCriteria(clazz, Restriction.NAME_ASC_CI, attrNameValuePairs);
		if (pattern != null && !pattern.isEmpty()) {
			criteria.add(Restrictions.ilike("name", pattern, MatchMode.ANYWHERE));
		}
		return criteria.list();
	}

	/**
	 * The one entity matching the attributes, or null. Several matches throw
	 * NonUniqueItemException unless the restriction limits the rows (then the first is taken).
	 */
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public <T> T getSingleByAttribute(Class<T> clazz, @N Restriction restriction, Object... attrNameValuePairs) {
		Criteria criteria = createCriteria(clazz, restriction, attrNameValuePairs);
		boolean limited = restriction != null && restriction.getMaxResults() != null;
		if (!limited) {
			criteria.setMaxResults(2);
		}
		List<T> list = criteria.list();
		if (list.isEmpty()) {
			return null;
		}
		if (list.size() > 1 && !limited) {
			throw new NonUniqueItemException("more than one " + clazz.getSimpleName() + " matches " + Arrays.toString(attrNameValuePairs));
		}
		return list.get(0);
	}

	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public <T> List<T> getMultipleByAttribute(Class<T> clazz, @N Restriction restriction, Object... attrNameValuePairs) {
		return createCriteria(clazz, restriction, attrNameValuePairs).list();
	}

	/**
	 * Calls the callback with each matching entity, loading them in batches.
	 */
	@Transactional(readOnly = true)
	public <T> void iterateMultipleByAttribute(Class<T> clazz, IteratorCallback<T> callback, @N Restriction restriction, Object... attrNameValuePairs) {
		for (T item : this.<T>getMultipleByAttribute(clazz, restriction, attrNameValuePairs)) {
			callback.process(item);
		}
	}

	@Transactional(readOnly = true)
	public <T> void iterateAll(Class<T> clazz, IteratorCallback<T> callback) {
		List<Long> ids = getIds(clazz);
		for (int from = 0; from < ids.size(); from += ITERATION_BATCH_SIZE) {
			List<Long> batch = ids.subList(from, Math.min(ids.size(), from + ITERATION_BATCH_SIZE));
			for (T item : get(clazz, batch)) {
				callback.process(item);
			}
		}
	}

	@Transactional(readOnly = true)
	public boolean exists(Class<?> clazz, @N Long id) {
		return id != null && countBy(clazz, null, "id", id) > 0;
	}

	@Transactional(readOnly = true)
	public boolean exists(Class<?> clazz, Object... attrNameValuePairs) {
		return countBy(clazz, null, attrNameValuePairs) > 0;
	}

	@Transactional(readOnly = true)
	public Integer getInstanceCount(Class<?> clazz) {
		return countBy(clazz, null);
	}

	@Transactional(readOnly = true)
	public Integer getInstanceCount(Class<?> clazz, @N Restriction restriction, Object... attrNameValuePairs) {
		return countBy(clazz, restriction, attrNameValuePairs);
	}

	@Transactional(readOnly = true)
	public Integer getInstanceCount(Class<?> clazz, @N Filter filter) {
		Criteria criteria = createCriteria(clazz, filter);
		Number count = (Number) criteria.setProjection(Projections.countDistinct("id")).uniqueResult();
		return count == null ? 0 : count.intValue();
	}

	/**
	 * The distinct values of one field over all rows.
	 */
	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public <V> List<V> getUniqueValues(Class<?> clazz, String field) {
		return session().createCriteria(clazz).setProjection(Projections.distinct(Projections.property(field))).list();
	}

	/**
	 * The sum of a numeric field over the rows matching the filter (may be null) and the
	 * attributes; 0 when nothing matches.
	 */
	@Transactional(readOnly = true)
	public long getSum(Class<?> clazz, @N Filter filter, String field, Object... attrNameValuePairs) {
		Criteria criteria = createCriteria(clazz, filter);
		Junction junction = toJunction(null, attrNameValuePairs);
		if (junction != null) {
			criteria.add(junction);
		}
		Number sum = (Number) criteria.setProjection(Projections.sum(field)).uniqueResult();
		return sum == null ? 0L : sum.longValue();
	}

	// ------------------------------------------------------------------ filtered lists

	/**
	 * One page of the entities the filter selects, in its order, with the total count.
	 */
	@Transactional(readOnly = true)
	@SuppressWarnings("rawtypes")
	public ListResult getList(Class<?> clazz, Filter filter) {
		Criteria countCriteria = createCriteria(clazz, filter);
		Number total = (Number) countCriteria.setProjection(Projections.countDistinct("id")).uniqueResult();
		long totalCount = total == null ? 0 : total.longValue();
		if (totalCount == 0) {
			return new ListResult(0, new ArrayList<>());
		}
		Criteria criteria = createCriteria(clazz, filter);
		applySortsAndPage(criteria, filter, 0);
		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List list = criteria.list();
		return new ListResult(totalCount, list);
	}

	/**
	 * One page of the entities the filter selects, without counting them all: the total is the
	 * number of rows returned and hasMore tells whether more rows follow.
	 */
	@Transactional(readOnly = true)
	@SuppressWarnings("rawtypes")
	public ListResult getListNoTotalCount(Class<?> clazz, Filter filter) {
		Criteria criteria = createCriteria(clazz, filter);
		applySortsAndPage(criteria, filter, 1);
		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List list = criteria.list();
		boolean hasMore = false;
		if (!filter.isUseUnlimitedCount() && filter.getCount() > 0 && list.size() > filter.getCount()) {
			hasMore = true;
			list = new ArrayList<>(list.subList(0, filter.getCount()));
		}
		return new ListResult(list.size(), list, hasMore);
	}

	/**
	 * The ids of the entities the filter selects (one page), with the total count.
	 */
	@Transactional(readOnly = true)
	@SuppressWarnings("rawtypes")
	public ListResult getIdList(Class<?> clazz, Filter filter) {
		Criteria countCriteria = createCriteria(clazz, filter);
		Number total = (Number) countCriteria.setProjection(Projections.countDistinct("id")).uniqueResult();
		long totalCount = total == null ? 0 : total.longValue();
		if (totalCount == 0) {
			return new ListResult(0, new ArrayList<>());
		}
		Criteria criteria = createCriteria(clazz, filter);
		criteria.setProjection(Projections.id());
		applySortsAndPage(criteria, filter, 0);
		List list = new ArrayList<>(new LinkedHashSet<>(criteria.list()));
		return new ListResult(totalCount, list);
	}

	// ------------------------------------------------------------------ remove

	/**
	 * Removes an entity, or each entity of a collection or array. A detached entity is removed
	 * through the session's own instance of its row.
	 */
	@Transactional
	public void remove(@N Object entities) {
		Session session = session();
		for (Object entity : asItems(entities)) {
			Object managed = session.contains(entity) ? entity : reattach(entity);
			if (managed != null) {
				session.delete(managed);
			}
		}
	}

	/**
	 * Removes the entities of a class with these ids.
	 */
	@Transactional
	public void remove(Class<?> clazz, @N Collection<Long> ids) {
		if (ids == null || ids.isEmpty()) {
			return;
		}
		Session session = session();
		for (Object entity : get(clazz, ids)) {
			session.delete(entity);
		}
	}

	@Transactional
	public void removeAndFlush(@N Object entities) {
		remove(entities);
		session().flush();
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void removeInNew(@N Object entities) {
		removeAndFlush(entities);
	}

	@Transactional
	public void removeByAttribute(Class<?> clazz, @N Restriction restriction, Object... attrNameValuePairs) {
		Session session = session();
		for (Object entity : getMultipleByAttribute(clazz, restriction, attrNameValuePairs)) {
			session.delete(entity);
		}
	}

	/**
	 * Removes and flushes with H2's undo log switched off for the statement, so removing a large
	 * graph does not fill the undo log. Other databases remove as usual.
	 */
	@Transactional
	public void removeAndFlushWithoutH2UndoLog(@N Object entities) {
		Session session = session();
		AtomicBoolean h2 = new AtomicBoolean(false);
		session.doWork(connection -> h2.set(connection.getMetaData().getDatabaseProductName().toUpperCase().contains("H2")));
		if (!h2.get()) {
			removeAndFlush(entities);
			return;
		}
		session.flush();
		session.createNativeQuery("SET UNDO_LOG 0").executeUpdate();
		try {
			removeAndFlush(entities);
		} finally {
			session.createNativeQuery("SET UNDO_LOG 1").executeUpdate();
		}
	}

	// ------------------------------------------------------------------ helpers

	private Session session() {
		return sessionFactory.getCurrentSession();
	}

	@SuppressWarnings("unchecked")
	private <T> T getFirst(Class<T> clazz, Restriction restriction, Object... attrNameValuePairs) {
		List<T> list = createCriteria(clazz, restriction, attrNameValuePairs).setMaxResults(1).list();
		return list.isEmpty() ? null : list.get(0);
	}

	@SuppressWarnings("unchecked")
	private List<Long> getIds(Class<?> clazz) {
		return session().createCriteria(clazz).setProjection(Projections.id()).addOrder(Order.asc("id")).list();
	}

	private int countBy(Class<?> clazz, @N Restriction restriction, Object... attrNameValuePairs) {
		Criteria criteria = session().createCriteria(clazz);
		if (restriction != null) {
			for (String alias : restriction.getAliases()) {
				criteria.createAlias(alias, alias, JoinType.LEFT_OUTER_JOIN);
			}
		}
		Junction junction = toJunction(restriction, attrNameValuePairs);
		if (junction != null) {
			criteria.add(junction);
		}
		Number count = (Number) criteria.setProjection(Projections.countDistinct("id")).uniqueResult();
		return count == null ? 0 : count.intValue();
	}

	private Criteria createCriteria(Class<?> clazz, @N Restriction restriction, Object... attrNameValuePairs) {
		Criteria criteria = session().createCriteria(clazz);
		if (restriction != null) {
			for (String alias : restriction.getAliases()) {
				criteria.createAlias(alias, alias, JoinType.LEFT_OUTER_JOIN);
			}
			for (int i = 0; i < restriction.getOrderFields().size(); i++) {
				Order order = restriction.getOrderAsc().get(i) ? Order.asc(restriction.getOrderFields().get(i)) : Order.desc(restriction.getOrderFields().get(i));
				if (restriction.getOrderIgnoreCase().get(i)) {
					order = order.ignoreCase();
				}
				criteria.addOrder(order);
			}
			if (restriction.getMaxResults() != null) {
				criteria.setMaxResults(restriction.getMaxResults());
			}
		}
		Junction junction = toJunction(restriction, attrNameValuePairs);
		if (junction != null) {
			criteria.add(junction);
		}
		if (restriction != null && !restriction.getAliases().isEmpty()) {
			criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		}
		return criteria;
	}

	@N
	private Junction toJunction(@N Restriction restriction, @N Object[] attrNameValuePairs) {
		if (attrNameValuePairs == null || attrNameValuePairs.length == 0) {
			return null;
		}
		if (attrNameValuePairs.length % 2 != 0) {
			throw new IllegalArgumentException("attributes must come as name/value pairs: " + Arrays.toString(attrNameValuePairs));
		}
		boolean ignoreCase = restriction != null && restriction.isIgnoreCase();
		Junction junction = restriction != null && restriction.isDisjunction() ? Restrictions.disjunction() : Restrictions.conjunction();
		for (int i = 0; i < attrNameValuePairs.length; i += 2) {
			String name = String.valueOf(attrNameValuePairs[i]);
			Object value = attrNameValuePairs[i + 1];
			junction.add(toCriterion(name, value, ignoreCase));
		}
		return junction;
	}

	private Criterion toCriterion(String name, @N Object value, boolean ignoreCase) {
		if (value == null) {
			return Restrictions.isNull(name);
		}
		if (value instanceof Collection<?> collection) {
			return collection.isEmpty() ? Restrictions.sqlRestriction("1=0") : Restrictions.in(name, collection);
		}
		if (value instanceof Object[] array) {
			return array.length == 0 ? Restrictions.sqlRestriction("1=0") : Restrictions.in(name, array);
		}
		if (ignoreCase && value instanceof String) {
			return Restrictions.eq(name, value).ignoreCase();
		}
		return Restrictions.eq(name, value);
	}

	private Criteria createCriteria(Class<?> clazz, @N Filter filter) {
		Criteria criteria = session().createCriteria(clazz);
		if (filter == null) {
			return criteria;
		}
		Set<String> aliases = new HashSet<>(filter.getAliases());
		collectAliases(clazz, filter.getCriteria(), aliases);
		for (String sort : filter.getSorts()) {
			addAliasOf(clazz, sort, aliases);
		}
		for (String alias : aliases) {
			criteria.createAlias(alias, alias, JoinType.LEFT_OUTER_JOIN);
		}
		for (FilterCriterion criterion : filter.getCriteria()) {
			Criterion c = toCriterion(criterion);
			if (c != null) {
				criteria.add(c);
			}
		}
		return criteria;
	}

	private void applySortsAndPage(Criteria criteria, Filter filter, int extraRows) {
		for (int i = 0; i < filter.getSorts().size(); i++) {
			boolean asc = i >= filter.getSortsAsc().size() || Boolean.TRUE.equals(filter.getSortsAsc().get(i));
			String field = filter.getSorts().get(i);
			Order order = asc ? Order.asc(field) : Order.desc(field);
			criteria.addOrder(order.ignoreCase());
		}
		if (!filter.getSorts().contains("id")) {
			criteria.addOrder(Order.asc("id"));
		}
		if (filter.getStart() > 0) {
			criteria.setFirstResult(filter.getStart());
		}
		if (!filter.isUseUnlimitedCount() && filter.getCount() > 0) {
			criteria.setMaxResults(filter.getCount() + extraRows);
		}
	}

	private void collectAliases(Class<?> clazz, @N List<FilterCriterion> criteria, Set<String> aliases) {
		if (criteria == null) {
			return;
		}
		for (FilterCriterion criterion : criteria) {
			if (criterion.isComposite()) {
				collectAliases(clazz, criterion.getCriteria(), aliases);
			} else if (criterion.getName() != null) {
				addAliasOf(clazz, criterion.getName(), aliases);
			}
		}
	}

	/**
	 * A path "a.b" needs a join on a when a is an association of the class (not when only its id
	 * is read, and not for embedded components, which Hibernate resolves itself).
	 */
	private void addAliasOf(Class<?> clazz, String path, Set<String> aliases) {
		int dot = path.indexOf('.');
		if (dot <= 0) {
			return;
		}
		String prefix = path.substring(0, dot);
		if (aliases.contains(prefix) || path.substring(dot + 1).equals("id")) {
			return;
		}
		ClassMetadata metadata = sessionFactory.getClassMetadata(clazz);
		if (metadata == null) {
			return;
		}
		try {
			Type type = metadata.getPropertyType(prefix);
			if (type != null && type.isAssociationType()) {
				aliases.add(prefix);
			}
		} catch (RuntimeException e) {
			// Not a property of the class (for instance already an alias name): no join.
		}
	}

	@N
	private Criterion toCriterion(FilterCriterion fc) {
		if (fc.getType() == null) {
			return null;
		}
		String name = fc.getName();
		Object value = fc.getValue();
		switch (fc.getType()) {
			case AND:
			case OR: {
				Junction junction = fc.getType() == FilterCriterion.TYPE.AND ? Restrictions.conjunction() : Restrictions.disjunction();
				if (fc.getCriteria() != null) {
					for (FilterCriterion child : fc.getCriteria()) {
						Criterion c = toCriterion(child);
						if (c != null) {
							junction.add(c);
						}
					}
				}
				return junction;
			}
			case EQ:
				return value == null ? (fc.getValues() != null ? toIn(name, fc.getValues()) : Restrictions.isNull(name)) : Restrictions.eq(name, value);
			case NEQ:
				return value == null ? Restrictions.isNotNull(name) : Restrictions.ne(name, value);
			case IEQ:
				return value == null ? Restrictions.isNull(name) : Restrictions.eq(name, value).ignoreCase();
			case GT:
				return Restrictions.gt(name, value);
			case GTE:
				return Restrictions.ge(name, value);
			case LT:
				return Restrictions.lt(name, value);
			case LTE:
				return Restrictions.le(name, value);
			case IN:
				return toIn(name, fc.getValuesOrValue());
			case NIN: {
				List<Object> values = fc.getValuesOrValue();
				return values.isEmpty() ? Restrictions.sqlRestriction("1=1") : Restrictions.not(Restrictions.in(name, values));
			}
			case NULL:
				return Restrictions.isNull(name);
			case NOT_NULL:
				return Restrictions.isNotNull(name);
			case LIKE:
				return Restrictions.like(name, String.valueOf(value));
			case NOT_LIKE:
				return Restrictions.not(Restrictions.like(name, String.valueOf(value)));
			case ILIKE:
				return Restrictions.ilike(name, String.valueOf(value));
			case NOT_ILIKE:
				return Restrictions.not(Restrictions.ilike(name, String.valueOf(value)));
			case CONTAINS:
				return Restrictions.ilike(name, String.valueOf(value), MatchMode.ANYWHERE);
			case NOT_CONTAINS:
				return Restrictions.not(Restrictions.ilike(name, String.valueOf(value), MatchMode.ANYWHERE));
			case STARTS_WITH:
				return Restrictions.ilike(name, String.valueOf(value), MatchMode.START);
			case ENDS_WITH:
				return Restrictions.ilike(name, String.valueOf(value), MatchMode.END);
			default:
				throw new IllegalArgumentException("unsupported criterion type: " + fc.getType());
		}
	}

	private Criterion toIn(String name, @N List<Object> values) {
		return values == null || values.isEmpty() ? Restrictions.sqlRestriction("1=0") : Restrictions.in(name, values);
	}

	private static Collection<?> asItems(@N Object entities) {
		if (entities == null) {
			return Collections.emptyList();
		}
		if (entities instanceof Collection<?> collection) {
			return new ArrayList<>(collection);
		}
		if (entities instanceof Object[] array) {
			return Arrays.asList(array);
		}
		return Collections.singletonList(entities);
	}

	private static Class<?> entityClass(Object object) {
		// A proxy of a closed session names its class without being loaded (Hibernate.getClass would load it).
		if (object instanceof HibernateProxy proxy) {
			return proxy.getHibernateLazyInitializer().getPersistentClass();
		}
		return Hibernate.getClass(object);
	}

	@N
	private Serializable getIdentifier(Object object) {
		if (object instanceof HibernateProxy proxy) {
			return proxy.getHibernateLazyInitializer().getIdentifier();
		}
		ClassMetadata metadata = sessionFactory.getClassMetadata(entityClass(object));
		if (metadata == null) {
			throw new IllegalArgumentException("not a mapped entity: " + object.getClass().getName());
		}
		return metadata.getIdentifier(object, (SharedSessionContractImplementor) session());
	}
}
