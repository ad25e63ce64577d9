/*
 * Checks the start's database update in two ways. The first test runs ProductUpdaterRun twice in a
 * child JVM whose working directory is a temporary folder. After the first run it reads values
 * from the H2 file through query, and after the second run it reads them again and requires the
 * same results. runUpdater requires each run to end with exit code 0 within 300 seconds, and
 * requires one more up-to-date message in the log for each run. The second test applies the
 * CreateTwoFaInfoForUsers change straight to an in-memory H2 database through Liquibase.
 */
package com.company.product.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.updater.updates.v10_4.CreateTwoFaInfoForUsers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start's database update, run in a fresh data folder, creates and migrates the embedded H2 database;
 * run again on the result, it leaves the up-to-date database as it is.
 */
class ProductUpdaterTest {

    /** The seeded built-in roles; the v9.4 user migration removes the unused "Guest extended" role 3. */
    private static final List<String> BUILT_IN_ROLES = List.of("1", "2", "4", "5", "6", "7");

    @Test
    void createsEmbeddedDatabaseThenLeavesItUpToDate(@TempDir Path dir) throws Exception {
        runUpdater(dir, 1);
        // H2 keeps the database that the URL path userdata/product names in the file
        // product.mv.db, which is the same path that query opens.
        Path db = dir.resolve("userdata/product.mv.db");
        assertTrue(Files.isRegularFile(db), "no H2 database file");
        // If the row is missing, get(0) throws before assertNotNull runs; a NULL VALUE column
        // reads as null.
        String version = query(dir, "select VALUE from SETTINGS where NAME = 'system.product.version'").get(0);
        assertNotNull(version);
        assertFalse(version.isBlank());
        assertEquals(1, query(dir, "select VALUE from SETTINGS where NAME = 'system.encryption.test'").size());
        // The ID < 8 filter limits the query to the seeded ids, and the ordering lets the list
        // compare element by element with BUILT_IN_ROLES.
        assertEquals(BUILT_IN_ROLES,
                query(dir, "select ID from ROLES where ISBUILTIN = TRUE and ID < 8 order by ID"));
        // Snapshots of the setting names and of the changelog size, which are compared after the
        // second run.
        List<String> settings = query(dir, "select NAME from SETTINGS order by ID");
        int changesets = query(dir, "select ID from DATABASECHANGELOG").size();
        assertTrue(changesets > 0);

        // The second run uses the same folder, so the up-to-date message must now occur twice in
        // logs/0/main.log.
        runUpdater(dir, 2);
        assertEquals(List.of(version), query(dir, "select VALUE from SETTINGS where NAME = 'system.product.version'"));
        assertEquals(BUILT_IN_ROLES,
                query(dir, "select ID from ROLES where ISBUILTIN = TRUE and ID < 8 order by ID"));
        // An unchanged changelog row count shows that no changeset was applied again.
        assertEquals(changesets, query(dir, "select ID from DATABASECHANGELOG").size());
        assertEquals(settings, query(dir, "select NAME from SETTINGS order by ID"));
    }

    @Test
    void linksEveryUserToOwnTwoFaInfo() throws Exception {
        // The named in-memory database lives only while this connection is open, and its tables
        // have just the columns set up here.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:twofa", "sa", ""); Statement s = c.createStatement()) {
            s.execute("create table usertwofainfo (id bigint auto_increment primary key, enabled boolean)");
            s.execute("create table users (id bigint primary key, twofainfoid bigint)");
            s.execute("insert into users (id) values (1), (2)");
            // Liquibase picks the Database implementation that matches the JDBC connection, here
            // H2, and the change runs on it directly without a changelog.
            new CreateTwoFaInfoForUsers().execute(DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(c)));
            // count(distinct) ignores NULLs, so a result of 2 means that both users got a non-null
            // id and that the two ids differ.
            ResultSet rs = s.executeQuery("select count(distinct twofainfoid) from users");
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
        }
    }

    /** Runs the update in a child JVM with the folder as working directory; it must end without error. */
    private static void runUpdater(Path dir, int run) throws Exception {
        // The child uses the same Java installation and class path as the test JVM, so it can load
        // ProductUpdaterRun and everything it uses.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child's working directory is the temporary folder. Merging stderr into stdout puts
        // all output in one stream.
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ProductUpdaterRun.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Reads the output until the child closes it, so a full pipe cannot stall the child. The
        // text then serves as the failure message.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(300, TimeUnit.SECONDS), out);
        assertEquals(0, p.exitValue(), out);
        String log = Files.readString(dir.resolve("logs/0/main.log"));
        // A split limit of -1 keeps trailing empty strings, so the piece count minus one is the
        // number of occurrences even when the log ends with the message; for example, two
        // occurrences give three pieces.
        assertEquals(run, log.split("The database is up to date", -1).length - 1, log);
    }

    private static List<String> query(Path dir, String sql) throws Exception {
        // IFEXISTS=TRUE stops H2 from creating a new database, so a missing file makes the
        // connection fail instead of opening an empty database.
        String url = "jdbc:h2:" + dir.resolve("userdata/product").toAbsolutePath() + ";IFEXISTS=TRUE";
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }
}
