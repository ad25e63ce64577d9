package com.company.product.utils.hibernate;

import java.util.Properties;

/**
 * Settings shared by the product's session factories and by the updater change that creates the
 * schema from the entity mappings.
 */
public final class HibernateSettings {

    /** Packages scanned for entity classes. */
    public static final String[] ENTITY_PACKAGES = { "com.company.product" };

    private HibernateSettings() {
    }

    /**
     * Properties of a session factory for the given Hibernate dialect. The factory is built
     * without asking the database for its metadata, so a factory for a database that is not in use
     * (the external one while the embedded one serves, or the other way round) can be built too.
     */
    public static Properties sessionFactoryProperties(String dialect) {
        Properties properties = commonProperties(dialect);
        properties.setProperty("hibernate.temp.use_jdbc_metadata_defaults", "false");
        properties.setProperty("hibernate.hbm2ddl.auto", "none");
        return properties;
    }

    /**
     * Properties of the throw-away session factory that creates missing tables and columns of the
     * entity mappings on the given connection's database.
     */
    public static Properties schemaUpdateProperties(String dialect) {
        Properties properties = commonProperties(dialect);
        properties.setProperty("hibernate.hbm2ddl.auto", "update");
        return properties;
    }

    private static Properties commonProperties(String dialect) {
        Properties properties = new Properties();
        properties.setProperty("hibernate.dialect", dialect);
        properties.setProperty("hibernate.jdbc.use_get_generated_keys", "true");
        properties.setProperty("hibernate.cache.use_second_level_cache", "false");
        properties.setProperty("hibernate.cache.use_query_cache", "false");
        properties.setProperty("hibernate.show_sql", "false");
        properties.setProperty("hibernate.format_sql", "false");
        properties.setProperty("hibernate.jdbc.lob.non_contextual_creation", "true");
        properties.setProperty("hibernate.jdbc.batch_size", "20");
        properties.setProperty("hibernate.order_updates", "true");
        return properties;
    }
}
