package com.company.product;

import com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong;

/**
 * Platform-wide constants: fixed user ids, certificate file locations, database keep-alive and
 * encryption parameters.
 */
public final class PlatformConstants {

    private PlatformConstants() {
    }

    /** Id of the built-in system account that runs background work. */
    public static final Long DEFAULT_SYSTEM_USER_ID = 1L;

    /** Id given to requests made by the anonymous (not signed-in) user. */
    public static final Long DEFAULT_ANONYMOUS_USER_ID = 0L;

    /**
     * Certificate files of the web server. Each array holds the path relative to the installation
     * folder first.
     */
    public static final String[] CERT_SERVER = {"tomcat/conf/ssl/server.crt"};
    public static final String[] CERT_SERVER_PRIVATE = {"tomcat/conf/ssl/server.key"};
    public static final String[] CERT_SERVER_CA = {"tomcat/conf/ssl/server-ca.crt"};
    /** The CA chain file as the Tomcat configuration names it (relative to tomcat/conf). */
    public static final String[] CERT_SERVER_CA_RELATIVE = {"ssl/server-ca.crt"};
    public static final String[] CERT_KEYSTORE = {"tomcat/cert/.keystore"};

    /** Seconds after which the "system.product.alive" mark of another running instance is stale. */
    public static final int DB_ALIVE_IN_SECONDS = 60;

    /** Salt of the key derived from the database encryption password. */
    public static final String DATABASE_ENCRYPTION_SALT = "dpm-database-encryption-salt";

    /** Hibernate user type storing a Joda DateTime as milliseconds in a BIGINT column (for TypeHelper.custom). */
    public static final Class<PersistentDateTimeAsMillisLong> HIBERNATE_DATETIME_TYPE_CLASS = PersistentDateTimeAsMillisLong.class;
}
