package com.company.product.services.multitenancy.database;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.hibernate.TenantDatabaseDataSource;
import com.company.product.utils.hibernate.date.DynamicSessionFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.stereotype.Service;

/**
 * Opens and closes the tenants' databases, and points the session factory at the kind of database (embedded H2 or
 * external PostgreSQL) the settings name. Connections follow the tenant of the current thread
 * ({@link TenantDatabaseDataSource}); closing a database drops its pooled connections.
 */
@Service
public class DatabaseControlService {

  /** Seconds to wait for a database to answer. */
  private static final int CONNECTION_CHECK_TIMEOUT = 30;

  @Autowired
  private DatabaseManagementService databaseManagementService;
  @Autowired
  @Qualifier("sessionFactory")
  private DynamicSessionFactory sessionFactory;
  @Autowired
  @Qualifier("h2SessionFactory")
  private SessionFactory h2SessionFactory;
  @Autowired
  @Qualifier("postgreSQLSessionFactory")
  private SessionFactory postgreSQLSessionFactory;
  @Autowired
  private HibernateTransactionManager transactionManager;
  @Autowired
  @Qualifier("h2DataSource")
  private TenantDatabaseDataSource h2DataSource;
  @Autowired
  @Qualifier("postgreSQLDataSource")
  private TenantDatabaseDataSource postgreSQLDataSource;

  @Autowired
  @Qualifier("AlerterMt")
  private Alerter alerter;

  private final Set<String> openDatabases = new HashSet<>();

  /**
   * Points the session factory (and the transaction manager) at the embedded or the external database, as the
   * master tenant's database settings say.
   */
  public synchronized void setupSessionFactoryByDialect() throws DatabaseControlServiceException {
    try {
      boolean embedded = DatabaseConfiguration.isEmbedded(DatabaseManagementService.MASTER_TENANT_ID, true,
          databaseManagementService.getDatabasePath());
      SessionFactory target = embedded ? h2SessionFactory : postgreSQLSessionFactory;
      if (sessionFactory.getTargetSessionFactory() != target) {
        sessionFactory.setTargetSessionFactory(target);
        transactionManager.setSessionFactory(target);
      }
    } catch (Throwable t) {
      throw new DatabaseControlServiceException(t);
    }
  }

  /**
   * Checks that the tenant's database exists and answers; it is then in use. A missing embedded database file of
   * a tenant is an error (the master tenant's database is created by the updater at start).
   */
  public synchronized void enableDatabaseIfExists(String tid) throws DatabaseControlServiceException {
    try {
      boolean master = MultitenancyInfoService.isMasterTenant(tid);
      DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, master);
      if (dc.isEmbedded() && !master && !dc.getH2DatabaseFile().exists() && !dc.getH2AlternativeDatabaseFile().exists()) {
        throw new DatabaseControlServiceException("The database of tenant " + tid + " does not exist: " + dc.getDatabasePath());
      }
      if (!databaseManagementService.checkDatabaseConnection(dc, null, CONNECTION_CHECK_TIMEOUT)) {
        throw new DatabaseControlServiceException("The database of tenant " + tid + " does not answer: " + dc);
      }
      openDatabases.add(tid);
    } catch (DatabaseControlServiceException e) {
      throw e;
    } catch (Throwable t) {
      throw new DatabaseControlServiceException(t);
    }
  }

  /**
   * Drops the pooled connections to the tenant's database, so that the embedded database closes and its file can
   * be replaced.
   */
  public synchronized void closeDatabase(String tid) throws DatabaseControlServiceException {
    try {
      h2DataSource.evictConnections(tid);
      postgreSQLDataSource.evictConnections(tid);
      openDatabases.remove(tid);
    } catch (Throwable t) {
      throw new DatabaseControlServiceException(t);
    }
  }

  /**
   * Closes the databases of all tenants except the master tenant and those named; a failure is reported and the
   * others are still closed.
   */
  public synchronized void closeAllDatabaseExcept(Collection<String> tids) {
    Set<String> toClose = new HashSet<>(openDatabases);
    toClose.addAll(MultitenancyInfoService.getKnownTenantIdentifiers());
    for (String tid : toClose) {
      if (!MultitenancyInfoService.isMasterTenant(tid) && (tids == null || !tids.contains(tid))) {
        try {
          closeDatabase(tid);
        } catch (DatabaseControlServiceException e) {
          alerter.error(e);
        }
      }
    }
  }
}
