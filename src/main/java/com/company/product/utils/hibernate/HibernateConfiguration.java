package com.company.product.utils.hibernate;

import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.hibernate.date.DynamicSessionFactory;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The product's database beans:
 * <ul>
 * <li>{@code databaseManagementService} - the database settings and plain JDBC work;</li>
 * <li>{@code h2SessionFactory} - Hibernate over the embedded H2 database (the default, a file in
 * the program's data folder) and {@code postgreSQLSessionFactory} - Hibernate over the external
 * PostgreSQL database, each on a {@link TenantDatabaseDataSource} ({@code h2DataSource},
 * {@code postgreSQLDataSource}) that follows the current database settings and tenant;</li>
 * <li>{@code sessionFactory} - the {@link DynamicSessionFactory} every DAO uses, pointing at the
 * factory of the configured database; the external database integrations repoint it;</li>
 * <li>{@code transactionManager} - a {@link HibernateTransactionManager} on the same target.</li>
 * </ul>
 * {@code @Transactional} works through class-based proxies.
 * <p>
 * The schema itself is made by the updater (ProductUpdater) before this context starts.
 */
@Configuration
@EnableTransactionManagement(proxyTargetClass = true)
public class HibernateConfiguration {

    @Bean
    public DatabaseManagementService databaseManagementService() {
        return new DatabaseManagementService(new UserdataSettingsServiceImpl());
    }

    @Bean(destroyMethod = "close")
    public TenantDatabaseDataSource h2DataSource(DatabaseManagementService databaseManagementService) {
        return new TenantDatabaseDataSource(databaseManagementService, true);
    }

    @Bean(destroyMethod = "close")
    public TenantDatabaseDataSource postgreSQLDataSource(DatabaseManagementService databaseManagementService) {
        return new TenantDatabaseDataSource(databaseManagementService, false);
    }

    @Bean
    public LocalSessionFactoryBean h2SessionFactory(@Qualifier("h2DataSource") TenantDatabaseDataSource h2DataSource) {
        LocalSessionFactoryBean factory = new LocalSessionFactoryBean();
        factory.setDataSource(h2DataSource);
        factory.setPackagesToScan(HibernateSettings.ENTITY_PACKAGES);
        factory.setHibernateProperties(HibernateSettings.sessionFactoryProperties(DatabaseManagementService.H2_DIALECT));
        return factory;
    }

    @Bean
    public LocalSessionFactoryBean postgreSQLSessionFactory(@Qualifier("postgreSQLDataSource") TenantDatabaseDataSource postgreSQLDataSource,
                                                            DatabaseManagementService databaseManagementService) {
        // The configured dialect when an external database is set up, PostgreSQL 8.2+ otherwise.
        String dialect = databaseManagementService.getDatabaseDialect();
        if (dialect == null || !dialect.toLowerCase().contains("postgresql")) {
            dialect = DatabaseManagementService.POSTGRESQL_DIALECT;
        }
        LocalSessionFactoryBean factory = new LocalSessionFactoryBean();
        factory.setDataSource(postgreSQLDataSource);
        factory.setPackagesToScan(HibernateSettings.ENTITY_PACKAGES);
        factory.setHibernateProperties(HibernateSettings.sessionFactoryProperties(dialect));
        return factory;
    }

    /**
     * Not closed on shutdown itself: the target factories are beans of their own.
     */
    @Bean(destroyMethod = "")
    @Primary
    public DynamicSessionFactory sessionFactory(@Qualifier("h2SessionFactory") SessionFactory h2SessionFactory,
                                                @Qualifier("postgreSQLSessionFactory") SessionFactory postgreSQLSessionFactory,
                                                DatabaseManagementService databaseManagementService) {
        boolean embedded = DatabaseConfiguration.isEmbedded(DatabaseManagementService.MASTER_TENANT_ID, true,
                databaseManagementService.getDatabasePath());
        return new DynamicSessionFactory(embedded ? h2SessionFactory : postgreSQLSessionFactory);
    }

    /**
     * Works on the current target factory (the switch repoints it together with
     * {@code sessionFactory}), so transactions bind the sessions the DAOs get from it.
     */
    @Bean
    public HibernateTransactionManager transactionManager(@Qualifier("sessionFactory") DynamicSessionFactory sessionFactory) {
        HibernateTransactionManager transactionManager = new HibernateTransactionManager();
        transactionManager.setAutodetectDataSource(false);
        transactionManager.setSessionFactory(sessionFactory.getTargetSessionFactory());
        return transactionManager;
    }
}
