package com.company.product.updater.database;

import java.io.File;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

/**
 * Connection settings of one tenant's database, as {@link DatabaseManagementService} derives them
 * from the userdata settings: the embedded H2 database (a file under the program's data folder,
 * "databasePath" names it without extension) or an external PostgreSQL database (then the path is
 * empty and the URL names server, port and database).
 */
@Getter
public class DatabaseConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String H2_URL_PREFIX = "jdbc:h2:";
    public static final String POSTGRESQL_URL_PREFIX = "jdbc:postgresql:";

    /** File name extension of an H2 1.4 MVStore database. */
    public static final String H2_FILE_EXTENSION = ".mv.db";
    /** File name extension of an H2 PageStore database (the older format). */
    public static final String H2_ALTERNATIVE_FILE_EXTENSION = ".h2.db";

    /** jdbc:type://host:port/database?params; the query part is optional. */
    private static final Pattern SERVER_URL_PATTERN = Pattern.compile("jdbc:(.+?)://([^:/?]+)(?::(\\d+))?/([^?;]*)(?:[?;].*)?$");

    private final String tid;
    private final boolean masterTenant;
    private final String url;
    private final String databasePath;
    private final String driverClass;
    private final String dialect;
    private final String user;
    private final String password;

    public DatabaseConfiguration(String tid, boolean masterTenant, String url, String databasePath, String driverClass,
                                 String dialect, String user, String password) {
        this.tid = tid;
        this.masterTenant = masterTenant;
        this.url = url;
        this.databasePath = databasePath;
        this.driverClass = driverClass;
        this.dialect = dialect;
        this.user = user;
        this.password = password;
    }

    /**
     * Whether the tenant's database is the embedded one, judged by the configured database path:
     * the embedded database always has one, and switching to an external database clears it. All
     * tenants follow the master's choice.
     */
    public static boolean isEmbedded(String tid, boolean masterTenant, String databasePath) {
        return databasePath != null && !databasePath.trim().isEmpty();
    }

    public boolean isEmbedded() {
        if (url != null && !url.isEmpty()) {
            return url.startsWith(H2_URL_PREFIX);
        }
        return isEmbedded(tid, masterTenant, databasePath);
    }

    public boolean isPostgresqlDatabase() {
        return url != null && url.startsWith(POSTGRESQL_URL_PREFIX);
    }

    /**
     * The file of the embedded database (H2 MVStore format).
     */
    public File getH2DatabaseFile() {
        return new File(databasePath + H2_FILE_EXTENSION);
    }

    /**
     * The file the embedded database has in H2's older PageStore format.
     */
    public File getH2AlternativeDatabaseFile() {
        return new File(databasePath + H2_ALTERNATIVE_FILE_EXTENSION);
    }

    /**
     * Host of an external database server; null for the embedded database.
     */
    public String getServerName() {
        Matcher m = matchServerUrl();
        return m == null ? null : m.group(2);
    }

    /**
     * Port of an external database server (PostgreSQL's 5432 when the URL names none); null for
     * the embedded database.
     */
    public Integer getPort() {
        Matcher m = matchServerUrl();
        if (m == null) {
            return null;
        }
        return m.group(3) != null ? Integer.valueOf(m.group(3)) : (isPostgresqlDatabase() ? 5432 : null);
    }

    /**
     * Name of the database: the database in an external server's URL, or the file name of the
     * embedded database.
     */
    public String getDatabaseName() {
        Matcher m = matchServerUrl();
        if (m != null) {
            return m.group(4);
        }
        if (databasePath != null && !databasePath.isEmpty()) {
            return new File(databasePath).getName();
        }
        return null;
    }

    private Matcher matchServerUrl() {
        if (url == null || isEmbedded()) {
            return null;
        }
        Matcher m = SERVER_URL_PATTERN.matcher(url);
        return m.find() ? m : null;
    }

    @Override
    public String toString() {
        return "DatabaseConfiguration{tid='" + tid + "', masterTenant=" + masterTenant + ", url='" + url + "', databasePath='"
                + databasePath + "', driverClass='" + driverClass + "', dialect='" + dialect + "', user='" + user + "'}";
    }
}
