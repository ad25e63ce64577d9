package com.company.product.utils.hibernate.date;

import java.util.Objects;

import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;

/**
 * The application's "sessionFactory" bean: a session factory that hands every call to a target
 * factory, either the embedded H2 one or the PostgreSQL one. The external database integrations
 * repoint it with {@link #setTargetSessionFactory(SessionFactory)} when the product switches
 * databases, so beans holding this factory keep working without being recreated.
 */
public class DynamicSessionFactory implements SessionFactoryImplementor {

	private static final long serialVersionUID = 1L;

	private transient volatile SessionFactoryImplementor targetSessionFactory;

	public DynamicSessionFactory(SessionFactory targetSessionFactory) {
		setTargetSessionFactory(targetSessionFactory);
	}

	/**
	 * Points this factory at another target; sessions opened from now on come from it.
	 */
	public void setTargetSessionFactory(SessionFactory targetSessionFactory) {
		Objects.requireNonNull(targetSessionFactory, "targetSessionFactory");
		this.targetSessionFactory = targetSessionFactory instanceof SessionFactoryImplementor
				? (SessionFactoryImplementor) targetSessionFactory
				: targetSessionFactory.unwrap(SessionFactoryImplementor.class);
	}

	public SessionFactory getTargetSessionFactory() {
		return targetSessionFactory;
	}

	private SessionFactoryImplementor target() {
		return targetSessionFactory;
	}

	@Override
	public org.hibernate.boot.spi.SessionFactoryOptions getSessionFactoryOptions() {
		return target().getSessionFactoryOptions();
	}

	@Override
	public org.hibernate.engine.spi.SessionBuilderImplementor withOptions() {
		return target().withOptions();
	}

	@Override
	public org.hibernate.Session openSession() throws org.hibernate.HibernateException {
		return target().openSession();
	}

	@Override
	public org.hibernate.Session getCurrentSession() throws org.hibernate.HibernateException {
		return target().getCurrentSession();
	}

	@Override
	public org.hibernate.StatelessSessionBuilder withStatelessOptions() {
		return target().withStatelessOptions();
	}

	@Override
	public org.hibernate.StatelessSession openStatelessSession() {
		return target().openStatelessSession();
	}

	@Override
	public org.hibernate.StatelessSession openStatelessSession(java.sql.Connection connection) {
		return target().openStatelessSession(connection);
	}

	@Override
	public org.hibernate.metadata.ClassMetadata getClassMetadata(java.lang.Class entityClass) {
		return target().getClassMetadata(entityClass);
	}

	@Override
	public org.hibernate.metadata.ClassMetadata getClassMetadata(java.lang.String entityName) {
		return target().getClassMetadata(entityName);
	}

	@Override
	public org.hibernate.metadata.CollectionMetadata getCollectionMetadata(java.lang.String roleName) {
		return target().getCollectionMetadata(roleName);
	}

	@Override
	public java.util.Map<java.lang.String, org.hibernate.metadata.ClassMetadata> getAllClassMetadata() {
		return target().getAllClassMetadata();
	}

	@Override
	public java.util.Map getAllCollectionMetadata() {
		return target().getAllCollectionMetadata();
	}

	@Override
	public org.hibernate.stat.spi.StatisticsImplementor getStatistics() {
		return target().getStatistics();
	}

	@Override
	public org.hibernate.event.spi.EventEngine getEventEngine() {
		return target().getEventEngine();
	}

	@Override
	public void close() throws org.hibernate.HibernateException {
		target().close();
	}

	@Override
	public boolean isClosed() {
		return target().isClosed();
	}

	@Override
	public org.hibernate.cache.spi.CacheImplementor getCache() {
		return target().getCache();
	}

	@Override
	public jakarta.persistence.PersistenceUnitUtil getPersistenceUnitUtil() {
		return target().getPersistenceUnitUtil();
	}

	@Override
	public void addNamedQuery(java.lang.String name, jakarta.persistence.Query query) {
		target().addNamedQuery(name, query);
	}

	@Override
	public <T> T unwrap(java.lang.Class<T> cls) {
		return target().unwrap(cls);
	}

	@Override
	public <T> void addNamedEntityGraph(java.lang.String graphName, jakarta.persistence.EntityGraph<T> entityGraph) {
		target().addNamedEntityGraph(graphName, entityGraph);
	}

	@Override
	public java.util.Set getDefinedFilterNames() {
		return target().getDefinedFilterNames();
	}

	@Override
	public org.hibernate.engine.spi.FilterDefinition getFilterDefinition(java.lang.String filterName) throws org.hibernate.HibernateException {
		return target().getFilterDefinition(filterName);
	}

	@Override
	public boolean containsFetchProfileDefinition(java.lang.String name) {
		return target().containsFetchProfileDefinition(name);
	}

	@Override
	public org.hibernate.TypeHelper getTypeHelper() {
		return target().getTypeHelper();
	}

	@Override
	public org.hibernate.type.TypeResolver getTypeResolver() {
		return target().getTypeResolver();
	}

	@Override
	public java.util.Map<java.lang.String, java.lang.Object> getProperties() {
		return target().getProperties();
	}

	@Override
	public org.hibernate.persister.entity.EntityPersister getEntityPersister(java.lang.String entityName) throws org.hibernate.MappingException {
		return target().getEntityPersister(entityName);
	}

	@Override
	public java.util.Map<java.lang.String, org.hibernate.persister.entity.EntityPersister> getEntityPersisters() {
		return target().getEntityPersisters();
	}

	@Override
	public org.hibernate.persister.collection.CollectionPersister getCollectionPersister(java.lang.String role) throws org.hibernate.MappingException {
		return target().getCollectionPersister(role);
	}

	@Override
	public java.util.Map<java.lang.String, org.hibernate.persister.collection.CollectionPersister> getCollectionPersisters() {
		return target().getCollectionPersisters();
	}

	@Override
	public org.hibernate.engine.jdbc.spi.JdbcServices getJdbcServices() {
		return target().getJdbcServices();
	}

	@Override
	public org.hibernate.boot.model.relational.SqlStringGenerationContext getSqlStringGenerationContext() {
		return target().getSqlStringGenerationContext();
	}

	@Override
	public org.hibernate.dialect.Dialect getDialect() {
		return target().getDialect();
	}

	@Override
	public org.hibernate.Interceptor getInterceptor() {
		return target().getInterceptor();
	}

	@Override
	public org.hibernate.engine.query.spi.QueryPlanCache getQueryPlanCache() {
		return target().getQueryPlanCache();
	}

	@Override
	public org.hibernate.type.Type[] getReturnTypes(java.lang.String queryString) throws org.hibernate.HibernateException {
		return target().getReturnTypes(queryString);
	}

	@Override
	public java.lang.String[] getReturnAliases(java.lang.String queryString) throws org.hibernate.HibernateException {
		return target().getReturnAliases(queryString);
	}

	@Override
	public java.lang.String[] getImplementors(java.lang.String className) throws org.hibernate.MappingException {
		return target().getImplementors(className);
	}

	@Override
	public java.lang.String getImportedClassName(java.lang.String name) {
		return target().getImportedClassName(name);
	}

	@Override
	public org.hibernate.graph.spi.RootGraphImplementor findEntityGraphByName(java.lang.String name) {
		return target().findEntityGraphByName(name);
	}

	@Override
	public org.hibernate.stat.spi.StatisticsImplementor getStatisticsImplementor() {
		return target().getStatisticsImplementor();
	}

	@Override
	public org.hibernate.engine.spi.NamedQueryDefinition getNamedQuery(java.lang.String queryName) {
		return target().getNamedQuery(queryName);
	}

	@Override
	public void registerNamedQueryDefinition(java.lang.String name, org.hibernate.engine.spi.NamedQueryDefinition definition) {
		target().registerNamedQueryDefinition(name, definition);
	}

	@Override
	public org.hibernate.engine.spi.NamedSQLQueryDefinition getNamedSQLQuery(java.lang.String queryName) {
		return target().getNamedSQLQuery(queryName);
	}

	@Override
	public void registerNamedSQLQueryDefinition(java.lang.String name, org.hibernate.engine.spi.NamedSQLQueryDefinition definition) {
		target().registerNamedSQLQueryDefinition(name, definition);
	}

	@Override
	public org.hibernate.engine.ResultSetMappingDefinition getResultSetMapping(java.lang.String name) {
		return target().getResultSetMapping(name);
	}

	@Override
	public org.hibernate.id.IdentifierGenerator getIdentifierGenerator(java.lang.String rootEntityName) {
		return target().getIdentifierGenerator(rootEntityName);
	}

	@Override
	public org.hibernate.exception.spi.SQLExceptionConverter getSQLExceptionConverter() {
		return target().getSQLExceptionConverter();
	}

	@Override
	public org.hibernate.engine.jdbc.spi.SqlExceptionHelper getSQLExceptionHelper() {
		return target().getSQLExceptionHelper();
	}

	@Override
	public org.hibernate.cfg.Settings getSettings() {
		return target().getSettings();
	}

	@Override
	public org.hibernate.Session openTemporarySession() throws org.hibernate.HibernateException {
		return target().openTemporarySession();
	}

	@Override
	public java.util.Set<java.lang.String> getCollectionRolesByEntityParticipant(java.lang.String entityName) {
		return target().getCollectionRolesByEntityParticipant(entityName);
	}

	@Override
	public org.hibernate.proxy.EntityNotFoundDelegate getEntityNotFoundDelegate() {
		return target().getEntityNotFoundDelegate();
	}

	@Override
	public org.hibernate.dialect.function.SQLFunctionRegistry getSqlFunctionRegistry() {
		return target().getSqlFunctionRegistry();
	}

	@Override
	public org.hibernate.engine.profile.FetchProfile getFetchProfile(java.lang.String name) {
		return target().getFetchProfile(name);
	}

	@Override
	public org.hibernate.service.spi.ServiceRegistryImplementor getServiceRegistry() {
		return target().getServiceRegistry();
	}

	@Override
	public void addObserver(org.hibernate.SessionFactoryObserver observer) {
		target().addObserver(observer);
	}

	@Override
	public org.hibernate.CustomEntityDirtinessStrategy getCustomEntityDirtinessStrategy() {
		return target().getCustomEntityDirtinessStrategy();
	}

	@Override
	public org.hibernate.context.spi.CurrentTenantIdentifierResolver getCurrentTenantIdentifierResolver() {
		return target().getCurrentTenantIdentifierResolver();
	}

	@Override
	public org.hibernate.query.spi.NamedQueryRepository getNamedQueryRepository() {
		return target().getNamedQueryRepository();
	}

	@Override
	public java.lang.Iterable<org.hibernate.EntityNameResolver> iterateEntityNameResolvers() {
		return target().iterateEntityNameResolvers();
	}

	@Override
	public org.hibernate.internal.FastSessionServices getFastSessionServices() {
		return target().getFastSessionServices();
	}

	@Override
	public org.hibernate.persister.entity.EntityPersister locateEntityPersister(java.lang.Class byClass) {
		return target().locateEntityPersister(byClass);
	}

	@Override
	public org.hibernate.persister.entity.EntityPersister locateEntityPersister(java.lang.String byName) {
		return target().locateEntityPersister(byName);
	}

	@Override
	public org.hibernate.engine.spi.SessionFactoryImplementor.DeserializationResolver getDeserializationResolver() {
		return target().getDeserializationResolver();
	}

	@Override
	public org.hibernate.id.factory.IdentifierGeneratorFactory getIdentifierGeneratorFactory() {
		return target().getIdentifierGeneratorFactory();
	}

	@Override
	public org.hibernate.type.Type getIdentifierType(java.lang.String className) throws org.hibernate.MappingException {
		return target().getIdentifierType(className);
	}

	@Override
	public java.lang.String getIdentifierPropertyName(java.lang.String className) throws org.hibernate.MappingException {
		return target().getIdentifierPropertyName(className);
	}

	@Override
	public org.hibernate.type.Type getReferencedPropertyType(java.lang.String className, java.lang.String propertyName) throws org.hibernate.MappingException {
		return target().getReferencedPropertyType(className, propertyName);
	}

	@Override
	public java.lang.String getUuid() {
		return target().getUuid();
	}

	@Override
	public java.lang.String getName() {
		return target().getName();
	}

	@Override
	public javax.naming.Reference getReference() throws javax.naming.NamingException {
		return target().getReference();
	}

	@Override
	public <T> java.util.List<org.hibernate.graph.spi.RootGraphImplementor<? super T>> findEntityGraphsByJavaType(java.lang.Class<T> entityClass) {
		return target().findEntityGraphsByJavaType(entityClass);
	}

	@Override
	public jakarta.persistence.EntityManager createEntityManager() {
		return target().createEntityManager();
	}

	@Override
	public jakarta.persistence.EntityManager createEntityManager(java.util.Map map) {
		return target().createEntityManager(map);
	}

	@Override
	public jakarta.persistence.EntityManager createEntityManager(jakarta.persistence.SynchronizationType synchronizationType) {
		return target().createEntityManager(synchronizationType);
	}

	@Override
	public jakarta.persistence.EntityManager createEntityManager(jakarta.persistence.SynchronizationType synchronizationType, java.util.Map map) {
		return target().createEntityManager(synchronizationType, map);
	}

	@Override
	public jakarta.persistence.criteria.CriteriaBuilder getCriteriaBuilder() {
		return target().getCriteriaBuilder();
	}

	@Override
	public org.hibernate.metamodel.spi.MetamodelImplementor getMetamodel() {
		return target().getMetamodel();
	}

	@Override
	public boolean isOpen() {
		return target().isOpen();
	}

	@Override
	public org.hibernate.type.Type resolveParameterBindType(java.lang.Object bindValue) {
		return target().resolveParameterBindType(bindValue);
	}

	@Override
	public org.hibernate.type.Type resolveParameterBindType(java.lang.Class clazz) {
		return target().resolveParameterBindType(clazz);
	}
}
