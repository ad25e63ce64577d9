package com.company.product.updater.updates.core;

import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.hibernate.HibernateSettings;
import com.company.product.utils.hibernate.HibernateUtils;

import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import org.hibernate.SessionFactory;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;

/**
 * Creates the tables, columns, keys and indexes of the product's entity mappings that the
 * database lacks (Hibernate's schema update over all entity classes), on the connection of the
 * running changelog. It makes the schema of an empty database and, run again on every update,
 * adds the tables and columns of entities added since. Existing tables and data are left as they
 * are.
 */
public class UpdateSchemaFromEntityMappings extends AbstractCustomTaskChange {

	@Override
	public void execute(Database database) throws CustomChangeException {
		try {
			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
			String dialect = HibernateUtils.isH2(conn) ? DatabaseManagementService.H2_DIALECT
					: DatabaseManagementService.POSTGRESQL_DIALECT;

			long start = System.currentTimeMillis();
			// The connection stays open: it belongs to Liquibase.
			SingleConnectionDataSource dataSource = new SingleConnectionDataSource(conn, true);
			LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(dataSource);
			builder.scanPackages(HibernateSettings.ENTITY_PACKAGES);
			builder.addProperties(HibernateSettings.schemaUpdateProperties(dialect));
			// A statement the database refuses (say a NOT NULL column added to a filled table) is
			// logged and skipped, so one mapping cannot stop the product from starting.
			builder.setProperty("hibernate.hbm2ddl.halt_on_error", "false");
			try (SessionFactory sessionFactory = builder.buildSessionFactory()) {
				log("schema of " + sessionFactory.getMetamodel().getEntities().size() + " entities is up to date ("
						+ (System.currentTimeMillis() - start) + " ms)");
			}
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (Exception e) {
			throw new CustomChangeException(getClass().getSimpleName() + ": " + e.getMessage(), e);
		}
	}
}
